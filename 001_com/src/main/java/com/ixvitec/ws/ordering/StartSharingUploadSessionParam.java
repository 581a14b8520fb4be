package com.ixvitec.ws.ordering;

public class StartSharingUploadSessionParam 
{
	private static final int COMPILED_PROTOCOL_VERSION = 1;
	/**
	 * Starts at COMPILED_PROTOCOL_VERSION, which is 1. A caller may send a different value through
	 * the setter.
	 */
	private int protocolVersion = COMPILED_PROTOCOL_VERSION;

	public int getProtocolVersion() {
		return protocolVersion;
	}
	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	/**
	 * FACEBOOK or PAGE_LAYOUT.
	 */
	public enum SharingKinds {
		FACEBOOK, PAGE_LAYOUT
	}
	
	/**
	 * FACEBOOK or PAGE_LAYOUT.
	 */
	private SharingKinds sharingKind = SharingKinds.FACEBOOK;

	/**
	 * @return FACEBOOK or PAGE_LAYOUT. Default: FACEBOOK
	 */
	public SharingKinds getSharingKind() {
		return sharingKind;
	}
	/**
	 * @param sharingKind FACEBOOK or PAGE_LAYOUT. Default: FACEBOOK
	 */
	public void setSharingKind(SharingKinds sharingKind) {
		this.sharingKind = sharingKind;
	}
}
