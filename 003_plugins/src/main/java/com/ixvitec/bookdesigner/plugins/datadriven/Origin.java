/*
 * Names the anchor points used to position a layer and its asset.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

enum Origin {
	center,
	corner,
	topLeft,
	topCenter,
	topRight,
	leftCenter,
	rightCenter,
	bottomLeft,
	bottomCenter,
	bottomRight
}
