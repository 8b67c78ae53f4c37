/*
 * Holds one library item's loan or reservation record for a user. It is built either empty, then
 * filled field by field through the setters, or in one step from a flat reply by the 18-argument
 * constructor. That constructor turns the reply's "Y"/"N" flags into booleans and also keeps some
 * of the raw strings, so the renewal answer lives both in renewalItem and in isRenewable. toString
 * gives back the result text set through setString. Instances are Serializable, so every
 * non-transient field is part of the serialized form.
 */
package com.telsavia.bean;

import android.content.res.Resources;

import java.io.Serializable;

public class BookBean implements Serializable {

	/**
	 * Changing this value makes BookBean data serialized under the old value fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 2L;

	private String barcode;// 借閱編號
	private String name; // 名称
	private String center;// 位置
	private String returnDate;// 歸還日期
	private String renewTime; // 續借次數
	private String bib;
	private String userId;// 用戶編號
	private String nickName;// 用戶 nick name
	/**
	 * Written only by setString and read only by toString; there is no getter for it.
	 */
	private String result;// 成功或失敗恭訮
	private String errMsg;// 錯誤恭訮資訊
	private String engName;// 英文名称
	private String searchRefLink;// 图书链接
	private String author;// 作者
	private String publishYear; // 版权年
	private String checkboxName;
	private String checkboxError;
	private String imageLink;// 图片
	private String reserveLink;// reserve链接
	private String reserveDate; // 取书日期
	private String reserveExpiryDate; // 过期日期
	private String reserveStatus; // status
	private String pickupLocation; // 取书地点
	private String waitNo;// 于轮候名单上的位置
	private String cancelLink; // cancel链接
	private String sendMail;
	/**
	 * Plain int, so an instance never given a value reports 0, the same as a record with zero days
	 * left.
	 */
	private int daysToExpire;// 書籍離過期還有幾多日
	private boolean isNextPage = false;  //是否是可點擊的加載更多
	private boolean isOverdue;// 是否過期
	private String renewalReason;// 續約問題
	private String renewalItem;// 是否可以續借
	private String unit;// 单位
	private boolean canModify;// 是否可以修改
	private boolean canCancel;// 是否可以取消預約
	/**
	 * Set only by the full constructor from renewalitem; there is no getter or setter for it, and
	 * setRenewalItem leaves it unchanged.
	 */
	private boolean isRenewable =false;// 是否可以續借
	Resources res = null;
	public BookBean() {
	}

	/**
	 * Every argument is stored as given, with no trimming or validation, except the flag strings,
	 * which become booleans.
	 */
	public BookBean(String userid, String nickname, String barcode,
			String name, String bib, String duedate, String overdueflag,
			String renewaltime, String renewalitem, String renewalreason,
			String unit, String reserveddate, String expirydate,
			String pickuplibraryid, String statuscode, String queueplace,
			String canmodify, String cancancel) {
		
		// "Y".equals(...) is null-safe and case-sensitive: "Y" gives true, while "y", "N", "" or
		// null all give false.
		this.isRenewable = "Y".equals(renewalitem);
		this.userId = userid;
		this.nickName = nickname;
		this.barcode = barcode;
		this.name = name;
		this.bib = bib;
		this.returnDate = duedate;
		// Same rule as isRenewable: an overdueflag of "Y" gives true, and anything else, including
		// null, gives false.
		this.isOverdue = "Y".equals(overdueflag);
		this.renewTime = renewaltime;
		// The raw string is kept as well, so getRenewalItem still returns e.g. "N" while
		// isRenewable is false.
		this.renewalItem = renewalitem;
		this.renewalReason = renewalreason;
		// The same reason text also fills checkboxError, so both getters return it until one of
		// them is changed through its own setter.
		this.checkboxError = renewalreason;
		this.unit = unit;
		this.reserveDate = reserveddate;
		this.reserveExpiryDate = expirydate;
		// The pickup library id from the reply is stored as-is in pickupLocation; it is not turned
		// into a name here.
		this.pickupLocation = pickuplibraryid;
		this.reserveStatus = statuscode;
		this.waitNo = queueplace;
		// canModify and canCancel follow the same exact-"Y" rule as the flags above.
		this.canModify = "Y".equals(canmodify);
		this.canCancel = "Y".equals(cancancel);
		// The reply gives only the Y/N flag, no cancel link.
		this.cancelLink = null;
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
	 * Despite its name, this sets result, the text that toString returns.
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

	public boolean isNextPage() {
		return isNextPage;
	}

	public void setNextPage(boolean isNextPage) {
		this.isNextPage = isNextPage;
	}

	/**
	 * 返回 result
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		// When no result has been set, this falls back to Object.toString, which gives the class
		// name, "@" and a hash code; a bean built only by the full constructor prints that way.
		return result != null ? result : super.toString();
	}

	public int getDaysToExpire() {
		return daysToExpire;
	}

	public void setDaysToExpire(int daysToExpire) {
		this.daysToExpire = daysToExpire;
	}

	public String getBib() {
		return bib;
	}

	public void setBib(String bib) {
		this.bib = bib;
	}

	/**
	 * 是否過期
	 * @return  true is 過期
	 */
	public boolean getIsOverdue() {
		// Reflects whatever was written last, either the constructor's overdueflag or
		// setIsOverdue; it is not computed from returnDate or daysToExpire.
		return isOverdue;
	}

	/**
	 * 是否過期
	 * @param isOverdue  
	 */
	public void setIsOverdue(boolean isOverdue) {
		this.isOverdue = isOverdue;
	}

	/**
	 * 是否可以續借
	 * @return "Y" 可以
	 */
	public String getRenewalItem() {
		return renewalItem;
	}

	/**
	 * 是否可以續借
	 * @param renewalItem
	 */
	public void setRenewalItem(String renewalItem) {
		// Changes only the raw string; isRenewable keeps the value the constructor derived.
		this.renewalItem = renewalItem;
	}

	/**
	 * 不能續借的原因
	 * @return
	 */
	public String getRenewalReason() {
		return renewalReason;
	}

	/**
	 * 不能續借的原因
	 * @param renewalReason
	 */
	public void setRenewalReason(String renewalReason) {
		// Does not touch checkboxError, which the full constructor filled with the same text.
		this.renewalReason = renewalReason;
	}

	/**
	 * 图书馆单位
	 * @return
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * 图书馆单位
	 * @param unit
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * 是否可以修改
	 * @return
	 */
	public boolean isCanModify() {
		return canModify;
	}

	/**
	 * 是否可以修改
	 * @param canModify
	 */
	public void setCanModify(boolean canModify) {
		this.canModify = canModify;
	}

	/**
	 *是否可以取消預約
	 * @return
	 */
	public boolean isCanCancel() {
		return canCancel;
	}

	/**
	 * 是否可以取消預約
	 * @param canCancel
	 */
	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	

	

}
