/*
 * Stand-in for the image-search example library's result bean, written from its caller
 * GoogleImageSearch: the thumbnail and full image URLs of one search result.
 */
package com.paresh.googlesearchexample.adapters;

public class GoogleImageBean {

	private String thumbUrl;
	private String imageUrl;

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
