/*
 * Extends WebServiceResult with a flat set of values: a shopping cart ID and URL, an email,
 * language, upload folder, project and customization names, a page count, a color code, several
 * boolean flags, a version string, an operating system, a seller name and a free message. Every
 * field is package-private and has no initializer, so strings start null, booleans false and
 * page_count zero until a setter runs. The class adds no logic: each getter returns its field as
 * stored and each setter overwrites it.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class DownloadDATFileResult extends WebServiceResult {
	/**
	 * Package-private, like every field here, so classes in this package may read or write these
	 * fields directly and bypass the setters.
	 */
	String shoppingCartID;
	public String getShoppingCartID() {
		return shoppingCartID;
	}
	public void setShoppingCartID(String shoppingCartID) {
		this.shoppingCartID = shoppingCartID;
	}
	String shoppingCartURL;
	public String getShoppingCartURL() {
		return shoppingCartURL;
	}
	public void setShoppingCartURL(String shoppingCartURL) {
		this.shoppingCartURL = shoppingCartURL;
	}
	
	boolean 	old_sendspace_format;
	
	String 		email;
	String 		language;
	String 		upload_folder;
	String 		project_name;
	String 		customization_name;
	/**
	 * A plain int that is zero until set; setPage_count stores any value, negative included,
	 * without a range check.
	 */
	int 		page_count;
	boolean 	empty_jacket;
	String 		color_code;
	boolean 	diecut;

	String 		bookdesigner_version;

	String 		operating_system;

	boolean 	pro;

	boolean 	air_transat;  
	
	String 		seller_name;
	
	String 		miscMessage;
	
	/**
	 * Accessor names keep the underscores of their fields, as in isOld_sendspace_format and
	 * getUpload_folder, so any code that maps bean properties by accessor name sees those exact
	 * names.
	 */
	public boolean isOld_sendspace_format() {
		return old_sendspace_format;
	}
	public void setOld_sendspace_format(boolean old_sendspace_format) {
		this.old_sendspace_format = old_sendspace_format;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getUpload_folder() {
		return upload_folder;
	}
	public void setUpload_folder(String upload_folder) {
		this.upload_folder = upload_folder;
	}
	public String getProject_name() {
		return project_name;
	}
	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}
	public String getCustomization_name() {
		return customization_name;
	}
	public void setCustomization_name(String customization_name) {
		this.customization_name = customization_name;
	}
	public int getPage_count() {
		return page_count;
	}
	public void setPage_count(int page_count) {
		this.page_count = page_count;
	}
	public boolean isEmpty_jacket() {
		return empty_jacket;
	}
	public void setEmpty_jacket(boolean empty_jacket) {
		this.empty_jacket = empty_jacket;
	}
	public String getColor_code() {
		return color_code;
	}
	public void setColor_code(String color_code) {
		this.color_code = color_code;
	}
	public boolean isDiecut() {
		return diecut;
	}
	public void setDiecut(boolean diecut) {
		this.diecut = diecut;
	}
	public String getBookdesigner_version() {
		return bookdesigner_version;
	}
	public void setBookdesigner_version(String bookdesigner_version) {
		this.bookdesigner_version = bookdesigner_version;
	}
	public String getOperating_system() {
		return operating_system;
	}
	public void setOperating_system(String operating_system) {
		this.operating_system = operating_system;
	}
	public boolean isPro() {
		return pro;
	}
	public void setPro(boolean pro) {
		this.pro = pro;
	}
	public boolean isAir_transat() {
		return air_transat;
	}
	public void setAir_transat(boolean air_transat) {
		this.air_transat = air_transat;
	}
	public String getSeller_name() {
		return seller_name;
	}
	public void setSeller_name(String seller_name) {
		this.seller_name = seller_name;
	}
	public String getMiscMessage() {
		return miscMessage;
	}
	public void setMiscMessage(String miscMessage) {
		this.miscMessage = miscMessage;
	}
}
