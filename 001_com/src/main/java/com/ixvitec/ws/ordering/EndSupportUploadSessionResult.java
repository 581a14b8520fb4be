/*
 * Adds no members to WebServiceResult; it only gives a distinct subtype named for ending a support
 * upload session.
 */
package com.ixvitec.ws.ordering;

import com.ixvitec.ws.WebServiceResult;

public class EndSupportUploadSessionResult extends WebServiceResult 
{}
