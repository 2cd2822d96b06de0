package com.jalvivio.client.android.api;

/**
 * A message the program sent to the guest, as getMyMessages lists it.
 */
public class Message {
	private long id;
	private String subject;
	private String body;
	private String sentDate;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public String getSentDate() { return sentDate; }
	public void setSentDate(String sentDate) { this.sentDate = sentDate; }
}
