/*
 * Holds one deal's parsed fields and its image as plain mutable state, keyed by an id fixed at
 * construction. For the coupon code and the validity text, the setters also raise a companion
 * flag. hasCcode and hasValid therefore report whether the setter was ever called, even with null.
 * Expiry has two independent fields: a boolean set by setHasExpired and a text set by setExpired,
 * and neither updates the other.
 */
package net.talreria.aubargains;

import android.graphics.drawable.Drawable;

public class BargainInfo {

	private String mTitle, mDetailsLink, mLink, mImgUrl, mSubmitted, mSite,
			mCcode, mContent, mValid, mId, mDescription, mExpired;

	private Drawable mImg;

	/**
	 * The constructor sets all of these false; mHasCcode and mHasValid can only ever turn true.
	 */
	private boolean mHasCcode, mHasValid, mShowFull, mHasExpired, mImgCached;

	/**
	 * Define the setter and getter of object attributes below
	 * 
	 */
	public BargainInfo(String id) {
		mId = id;
		mHasCcode = false;
		mHasValid = false;
		mShowFull = false;
		mHasExpired = false;
		mImgCached = false;
	}

	public String getId() {
		return mId;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDetailsLink(String link) {
		mDetailsLink = link;
	}

	public String getDetailsLink() {
		return mDetailsLink;
	}
	
	public void setLink(String link) {
		mLink = link;
	}

	public String getLink() {
		return mLink;
	}

	public void setImgUrl(String url) {
		mImgUrl = url;
	}

	public String getImgUrl() {
		return mImgUrl;
	}
	
	public void setImg(Drawable img) {
		mImg = img;
	}	

	public Drawable getImg() {
		return mImg;
	}
	
	/**
	 * This flag is independent of mImg; setImg leaves it unchanged.
	 */
	public void setImgCached(boolean cached) {
		mImgCached=cached;
	}

	public boolean isImgCached() {
		return mImgCached;
	}

	public void setSubmitted(String submit) {
		mSubmitted = submit;
	}

	public String getSubmitted() {
		return mSubmitted;
	}

	public void setSite(String site) {
		mSite = site;
	}

	public String getSite() {
		return mSite;
	}

	/**
	 * Marks the code present even when ccode is null or empty, and nothing resets the flag.
	 */
	public void setCcode(String ccode) {
		mCcode = ccode;
		mHasCcode = true;
	}

	public String getCcode() {		
		return mCcode;
	}
	
	public boolean hasCcode() {
		return mHasCcode;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}
	
	/**
	 * Like setCcode, this sets mHasValid regardless of the value passed.
	 */
	public void setValid(String valid) {
		mValid = valid;
		mHasValid = true;
	}

	public String getValid() {
		return mValid;
	}

	public boolean hasValid() {
		return mHasValid;
	}
	
	public void setDescription(String desc) {
		mDescription = desc;
	}

	public String getDescription() {		
		return mDescription;
	}
	
	public void setShowFull(boolean showfull) {
		mShowFull = showfull;
	}

	public boolean getShowFull() {
		return mShowFull;
	}
	
	public void setHasExpired(boolean expired) {
		mHasExpired = expired;
	}

	public boolean getHasExpired() {
		return mHasExpired;
	}
	

	public void setExpired(String expired) {
		mExpired = expired;
	}
	
	public String getExpired() {		
		return mExpired;
	}

}
