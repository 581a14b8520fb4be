/*
 * Carries the inputs for adding one project to a shopping cart: an email and language, the upload
 * folder and project name, page count, cover and jacket options, color code, die-cut flag, client
 * version and operating system, seller name and a cart id. It is a plain bean with a getter and
 * setter per field and no validation or logic.
 */
package com.ixvitec.ws.cartapiservice;

public class AddProjectToCartParam {
	/**
	 * Fields are package-private, so code in this package can read and write them without the
	 * accessors.
	 */
	String email;
	String language;
	String upload_folder;
	String project_name;
	String customization_name;
	/**
	 * Any int is accepted, including zero or negative; nothing here checks it.
	 */
	int		page_count;
	boolean	empty_jacket;
	/**
	 * Only empty_cover starts true; every other boolean starts false, strings start null and
	 * page_count starts 0.
	 */
	boolean empty_cover=true;
	boolean jacket_selected;
	boolean cover_selected;
	String 	color_code;
	boolean	diecut;
	String	bookdesigner_version;
	String	operating_system;
	boolean	pro;
	boolean air_transat;
	
	String	seller_name;
	
	public String getSeller_name() {
		return seller_name;
	}

	public void setSeller_name(String seller_name) {
		this.seller_name = seller_name;
	}

	/**
	 * Declared among the methods but still an ordinary field, null until setCart_id is called.
	 */
	String cart_id;

	public String getCustomization_name() {
		return customization_name;
	}

	public void setCustomization_name(String customization_name) {
		this.customization_name = customization_name;
	}


	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getOperating_system() {
		return operating_system;
	}

	public void setOperating_system(String operating_system) {
		this.operating_system = operating_system;
	}

	/**
	 * Boolean accessors use the is prefix, which JavaBeans introspection recognises for primitive
	 * boolean properties.
	 */
	public boolean isAir_transat() {
		return air_transat;
	}

	public void setAir_transat(boolean air_transat) {
		this.air_transat = air_transat;
	}

	public String getBookdesigner_version() {
		return bookdesigner_version;
	}

	public void setBookdesigner_version(String bookdesigner_version) {
		this.bookdesigner_version = bookdesigner_version;
	}

	public String getCart_id() {
		return cart_id;
	}

	public void setCart_id(String cart_id) {
		this.cart_id = cart_id;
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
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isEmpty_jacket() {
		return empty_jacket;
	}

	public void setEmpty_jacket(boolean empty_jacket) {
		this.empty_jacket = empty_jacket;
	}

	public boolean isEmpty_cover() {
		return empty_cover;
	}

	public void setEmpty_cover(boolean empty_cover) {
		this.empty_cover = empty_cover;
	}


	public int getPage_count() {
		return page_count;
	}

	public void setPage_count(int page_count) {
		this.page_count = page_count;
	}
	
	public boolean isPro() {
		return pro;
	}

	public void setPro(boolean pro) {
		this.pro = pro;
	}

	public String getProject_name() {
		return project_name;
	}

	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}
	public String getUpload_folder() {
		return upload_folder;
	}

	public void setUpload_folder(String upload_folder) {
		this.upload_folder = upload_folder;
	}

	public boolean isJacket_selected() {
		return jacket_selected;
	}

	public void setJacket_selected(boolean jacket_selected) {
		this.jacket_selected = jacket_selected;
	}

	public boolean isCover_selected() {
		return cover_selected;
	}

	public void setCover_selected(boolean cover_selected) {
		this.cover_selected = cover_selected;
	}



}
