/*
 * Stand-in for Google Maps' CameraUpdate: a camera move, made by CameraUpdateFactory. The
 * stand-in draws no map, so a move changes nothing.
 */
package com.google.android.gms.maps;

/**
 * Moves the camera.
 */
public final class CameraUpdate {

	CameraUpdate() {
	}
}
