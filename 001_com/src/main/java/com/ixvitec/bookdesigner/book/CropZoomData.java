/*
 * Holds an image's crop and zoom settings as six public values, stored exactly as passed to the
 * constructor with no checks or derived fields.
 */
package com.ixvitec.bookdesigner.book;

public class CropZoomData
{
	public double aspectRatio;
	public double relativex;
	public double relativey;
	public double imageWidth;
	public double imageHeight;
	public double zoomFactor;

	public CropZoomData(double aspectRatio, double referx, double refery, double referImageWidth, double referImageHeight, double zoomFactor)
	{
		this.aspectRatio = aspectRatio;
		this.relativex = referx;
		this.relativey = refery;
		this.imageWidth = referImageWidth;
		this.imageHeight = referImageHeight;
		this.zoomFactor = zoomFactor;
	}
}
