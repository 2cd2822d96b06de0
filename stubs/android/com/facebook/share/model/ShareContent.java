/*
 * Stand-in for the Facebook SDK's ShareContent: the base type of shareable content.
 */
package com.facebook.share.model;

/**
 * Content that can be shared; ShareLinkContent is the one kind the stand-in shares.
 */
public abstract class ShareContent {
}
