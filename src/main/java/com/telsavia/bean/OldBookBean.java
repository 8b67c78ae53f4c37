/*
 * Serializable holder for a loan or reservation record. It has the same string fields as the first
 * part of BookBean, but none of bib, the boolean flags, the renewal data or unit. It has only a
 * no-arg constructor, so callers fill it entirely through setters, and toString returns the result
 * text once one is set.
 */
package com.telsavia.bean;

import android.content.res.Resources;

import java.io.Serializable;

public class OldBookBean implements Serializable {

	/**
	 * Its own serialization id, separate from BookBean's; changing it makes OldBookBean data
	 * serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String barcode;// 借閱編號
	private String name; // 名称
	private String center;// 位置
	/**
	 * Kept as text exactly as set; nothing here parses or compares it, and daysToExpire is never
	 * derived from it.
	 */
	private String returnDate;// 歸還日期
	private String renewTime; // 續借次數
	private String userId;// 用戶編號
	private String nickName;// 用戶 nick name
	/**
	 * Only setString writes it and only toString reads it.
	 */
	private String result;// 成功或失敗恭訮
	private String errMsg;// 錯誤恭訮資訊
	private String engName;// 英文名称
	private String searchRefLink;// 图书链接
	private String author;// 作者
	private String publishYear; // 版权年
	private String checkboxName;
	/**
	 * The two checkbox fields are plain strings with no link between them; setting one leaves the
	 * other as it was.
	 */
	private String checkboxError;
	private String imageLink;// 图片
	private String reserveLink;// reserve链接
	private String reserveDate; // 取书日期
	private String reserveExpiryDate; // 过期日期
	private String reserveStatus; // status
	private String pickupLocation; // 取书地点
	private String waitNo;// 于轮候名单上的位置
	/**
	 * Filled only through setCancelLink; nothing here derives it from reserveLink or
	 * reserveStatus.
	 */
	private String cancelLink; // cancel链接
	private String sendMail;
	/**
	 * Defaults to 0 when never set, which cannot be told apart from a record with zero days left.
	 */
	private int daysToExpire;// 書籍離過期還有幾多日
	Resources res = null;

	/**
	 * Leaves every String field null and daysToExpire at 0 until the setters run.
	 */
	public OldBookBean() {
		
	}
	
	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public String getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(String returnDate) {
		this.returnDate = returnDate;
	}

	public String getRenewTime() {
		return renewTime;
	}

	public void setRenewTime(String renewTime) {
		this.renewTime = renewTime;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getEngName() {
		return engName;
	}

	public void setEngName(String engName) {
		this.engName = engName;
	}

	public String getSearchRefLink() {
		return searchRefLink;
	}

	public void setSearchRefLink(String searchRefLink) {
		this.searchRefLink = searchRefLink;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublishYear() {
		return publishYear;
	}

	public void setPublishYear(String publishYear) {
		this.publishYear = publishYear;
	}

	public String getCheckboxError() {
		return checkboxError;
	}

	public void setCheckboxError(String checkboxError) {
		this.checkboxError = checkboxError;
	}

	public String getCheckboxName() {
		return checkboxName;
	}

	public void setCheckboxName(String checkboxName) {
		this.checkboxName = checkboxName;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public String getReserveLink() {
		return reserveLink;
	}

	public void setReserveLink(String reserveLink) {
		this.reserveLink = reserveLink;
	}

	public String getReserveDate() {
		return reserveDate;
	}

	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}

	public String getReserveExpiryDate() {
		return reserveExpiryDate;
	}

	public void setReserveExpiryDate(String reserveExpiryDate) {
		this.reserveExpiryDate = reserveExpiryDate;
	}

	public String getReserveStatus() {
		return reserveStatus;
	}

	public void setReserveStatus(String reserveStatus) {
		this.reserveStatus = reserveStatus;
	}

	public String getPickupLocation() {
		return pickupLocation;
	}

	public void setPickupLocation(String pickupLocation) {
		this.pickupLocation = pickupLocation;
	}

	public String getWaitNo() {
		return waitNo;
	}

	public void setWaitNo(String waitNo) {
		this.waitNo = waitNo;
	}

	public String getCancelLink() {
		return cancelLink;
	}

	public void setCancelLink(String cancelLink) {
		this.cancelLink = cancelLink;
	}

	public String getSendMail() {
		return sendMail;
	}

	public void setSendMail(String sendMail) {
		this.sendMail = sendMail;
	}

	/**
	 * Stores result, since there is no field named string; this is the only way to change what
	 * toString returns.
	 */
	public void setString(String result) {
		this.result = result;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * 返回 result
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		// Returns result when it is set; otherwise it returns the Object default of class name,
		// "@" and hash code.
		return result != null ? result : super.toString();
	}

	public int getDaysToExpire() {
		return daysToExpire;
	}

	public void setDaysToExpire(int daysToExpire) {
		this.daysToExpire = daysToExpire;
	}

}
