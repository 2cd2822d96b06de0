/*
 * Holds a guest's profile as one mutable bean whose getters and setters store and return values as
 * given, with no checks, so null is allowed everywhere. The six custom answers share one array
 * instead of six fields: setCustomQuestion and getCustomQuestion take a 1-based number and
 * subtract one to reach the slot, while getCustom1 to getCustom6 read the same slots at fixed
 * indexes.
 */
package com.jalvivio.client.android.api;

import java.sql.Date;

/**
 * A guest's profile fields, filled in by the enroll and edit-account forms and read back through
 * UserInformation. Custom questions 1 to 6 hold the typed text or the code of the chosen value.
 */
public class UserFields {
	/**
	 * Boxed Boolean, like emailVerified, so a value never set stays null and reads differently
	 * from an explicit false; unboxing it without a check throws NullPointerException.
	 */
	private Boolean optIn;
	private String salutation;
	private String firstName;
	private String lastName;
	private String email;
	private Boolean emailVerified;
	private String phone;
	private String fax;
	private String mobilePhone;
	/**
	 * These dates are java.sql.Date, the day-valued subclass of java.util.Date, so a plain
	 * java.util.Date cannot be passed to the setters without converting it.
	 */
	private Date dateOfBirth;
	private Date anniversaryDate;
	private String companyName;
	private String address1;
	private String address2;
	private String city;
	private String stateProvince;
	private String postalCode;
	private String country;
	private String username;
	private String password;
	private String passwordHintQuestion;
	private String passwordHintAnswer;
	/**
	 * Always six slots, each null until set; question n lives at index n - 1, so question 1 is
	 * slot 0 and question 6 is slot 5.
	 */
	private String[] customQuestions = new String[6];

	public Boolean getOptIn() { return optIn; }
	public void setOptIn(Boolean optIn) { this.optIn = optIn; }
	public String getSalutation() { return salutation; }
	public void setSalutation(String salutation) { this.salutation = salutation; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public Boolean getEmailVerified() { return emailVerified; }
	public void setEmailVerified(Boolean emailVerified) { this.emailVerified = emailVerified; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getFax() { return fax; }
	public void setFax(String fax) { this.fax = fax; }
	public String getMobilePhone() { return mobilePhone; }
	public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
	public Date getDateOfBirth() { return dateOfBirth; }
	public void setDateOfBirth(Date dateOfBirth) { this.dateOfBirth = dateOfBirth; }
	public Date getAnniversaryDate() { return anniversaryDate; }
	public void setAnniversaryDate(Date anniversaryDate) { this.anniversaryDate = anniversaryDate; }
	public String getCompanyName() { return companyName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }
	public String getAddress1() { return address1; }
	public void setAddress1(String address1) { this.address1 = address1; }
	public String getAddress2() { return address2; }
	public void setAddress2(String address2) { this.address2 = address2; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getStateProvince() { return stateProvince; }
	public void setStateProvince(String stateProvince) { this.stateProvince = stateProvince; }
	public String getPostalCode() { return postalCode; }
	public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getPasswordHintQuestion() { return passwordHintQuestion; }
	public void setPasswordHintQuestion(String passwordHintQuestion) { this.passwordHintQuestion = passwordHintQuestion; }
	public String getPasswordHintAnswer() { return passwordHintAnswer; }
	public void setPasswordHintAnswer(String passwordHintAnswer) { this.passwordHintAnswer = passwordHintAnswer; }

	/**
	 * Sets the answer to custom question number (1 to 6).
	 */
	public void setCustomQuestion(String value, int number) { customQuestions[number - 1] = value; }
	/**
	 * Reads slot number - 1, with no range check: getCustomQuestion(6) reads index 5, while
	 * getCustomQuestion(0) or getCustomQuestion(7) throws ArrayIndexOutOfBoundsException.
	 * setCustomQuestion fails the same way.
	 */
	public String getCustomQuestion(int number) { return customQuestions[number - 1]; }
	/**
	 * The numbered getters read fixed slots 0 to 5 of the same array, so getCustom3() always
	 * returns the same value as getCustomQuestion(3).
	 */
	public String getCustom1() { return customQuestions[0]; }
	public String getCustom2() { return customQuestions[1]; }
	public String getCustom3() { return customQuestions[2]; }
	public String getCustom4() { return customQuestions[3]; }
	public String getCustom5() { return customQuestions[4]; }
	public String getCustom6() { return customQuestions[5]; }
}
