/*
 * Extends the loan record bean with catalog data for one search hit, such as publisher, ISBN, call
 * number, holdings and a decoded cover Bitmap. The 8-argument constructor fills a summary row:
 * title, author, bib and imageLink go to the inherited BookBean fields, and the rest go to this
 * class's own fields. Detail fields are filled later through setters. reserveLink is declared
 * again here, so a search hit keeps its reservation link in this class rather than in BookBean.
 */
package com.telsavia.bean;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchBookBean extends BookBean implements Serializable {

	/**
	 * Checked separately from BookBean's id during deserialization; changing either one stops
	 * stored SearchBookBean data from being read.
	 */
	private static final long serialVersionUID = 1L;
	private String authorLink;
	private String addAuthor;// 附属作者
	private String publisher;// 版本
	private String bookRefNo;
	private String details;// 冊件细节 含索索書號和可借閱狀態
	private String numberOfReservation;// 预约数量
	/**
	 * Hides BookBean's private reserveLink; together with the overriding accessors below, this
	 * leaves BookBean's own copy null on instances of this class.
	 */
	private String reserveLink;// reserve link
	
	private String categoryLink;// categoryLink
	/**
	 * Separate from the inherited imageLink that the constructor fills; setting one does not
	 * change the other.
	 */
	private String bookImageLink;// 书图片链接
	private String type;// 书籍语言
	private Bitmap bookImage;// 书图片
	private String category;// 分类
	private String ISBN;// ISBN
	private String collection;// 系列title
	private String subject;// 主题
	private String otherName;// 相關作者
	private String callNumber; // call number
	private String status; // status
	private String libName;// library name
	private String PhysicalDescription;  //Physical Description 物理描述 
	private String PlaceOfPublication;  //Place of Publication  出版地址
	private String SeriesTitle;     //Series Title  系列名称
	private String StandardNo;    //Standard No  标准号
	/**
	 * Each entry is a String array whose layout is decided by the code that fills it. The getter
	 * returns this same list object, so changes made through it show up in the bean.
	 */
	private ArrayList<String[]> libraryHoldings; // 馆藏资料
	private String copiesCount;// 复制冊数
	/**
	 * Defaults to false, so a hit counts as not reservable until setCanReserve(true) is called.
	 */
	private boolean canReserve;// 是否可以借阅标记 
	public SearchBookBean() {
		super();
	}

	public SearchBookBean(String title, String author, String authorLink,
			String BIB, String publication, String type, String imageLink, String copiesCount) {
		// Runs BookBean's no-arg constructor, so all loan flags start false and all loan strings
		// null before the setters below run.
		super();
		setName(title);
		setAuthor(author);
		setAuthorLink(authorLink);
		// BIB goes to the inherited bib field and is read back through getBib.
		setBib(BIB);
		// The publication argument is stored as publisher.
		setPublisher(publication);
		setType(type);
		setImageLink(imageLink);
		setCopiesCount(copiesCount);
	}

	public String getBookImageLink() {
		return bookImageLink;
	}

	public void setBookImageLink(String bookImageLink) {
		this.bookImageLink = bookImageLink;
	}

	/**
	 * 返回语言
	 * 
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * 设置语言
	 * 
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 返回 bookImage
	 * 
	 * @return bookImage
	 */
	public Bitmap getBookImage() {
		return bookImage;
	}

	/**
	 * 设置 bookImage
	 * 
	 * @param bookImage
	 */
	public void setBookImage(Bitmap bookImage) {
		this.bookImage = bookImage;
	}
	 
	public String getAuthorLink() {
		return authorLink;
	}

	public void setAuthorLink(String authorLink) {
		this.authorLink = authorLink;
	}

	public String getCategoryLink() {
		return categoryLink;
	}

	public void setCategoryLink(String categoryLink) {
		this.categoryLink = categoryLink;
	}

	public String getNumberOfReservation() {
		return numberOfReservation;
	}

	public void setNumberOfReservation(String numberOfReservation) {
		this.numberOfReservation = numberOfReservation;
	}

	/**
	 * Because this overrides the BookBean accessor, a SearchBookBean held through a BookBean
	 * reference still reads and writes this class's reserveLink.
	 */
	@Override
	public String getReserveLink() {
		return reserveLink;
	}

	@Override
	public void setReserveLink(String reserveLink) {
		this.reserveLink = reserveLink;
	}

	public String getBookRefNo() {
		return bookRefNo;
	}

	public void setBookRefNo(String bookRefNo) {
		this.bookRefNo = bookRefNo;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getAddAuthor() {
		return addAuthor;
	}

	public void setAddAuthor(String addAuthor) {
		this.addAuthor = addAuthor;
	}

	public String getISBN() {
		return ISBN;
	}

	/**
	 * Assigns the capitalised ISBN field; the parameter's name differs in case, so no this.
	 * qualifier is needed.
	 */
	public void setISBN(String iSBN) {
		ISBN = iSBN;
	}
	

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	public String getLibName() {
		return libName;
	}

	public void setLibName(String libName) {
		this.libName = libName;
	}

	public String getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(String callNumber) {
		this.callNumber = callNumber;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public ArrayList<String[]> getLibraryHoldings() {
		return libraryHoldings;
	}

	public void setLibraryHoldings(ArrayList<String[]> libraryHoldings) {
		this.libraryHoldings = libraryHoldings;
	}

	public String getCopiesCount() {
		return copiesCount;
	}

	public void setCopiesCount(String copiesCount) {
		this.copiesCount = copiesCount;
	}

	public String getPhysicalDescription() {
		return PhysicalDescription;
	}

	public void setPhysicalDescription(String physicalDescription) {
		PhysicalDescription = physicalDescription;
	}

	public String getPlaceOfPublication() {
		return PlaceOfPublication;
	}

	public void setPlaceOfPublication(String placeOfPublication) {
		PlaceOfPublication = placeOfPublication;
	}

	public String getSeriesTitle() {
		return SeriesTitle;
	}

	public void setSeriesTitle(String seriesTitle) {
		SeriesTitle = seriesTitle;
	}

	public String getStandardNo() {
		return StandardNo;
	}

	public void setStandardNo(String standardNo) {
		StandardNo = standardNo;
	}

	public boolean isCanReserve() {
		return canReserve;
	}

	public void setCanReserve(boolean canReserve) {
		this.canReserve = canReserve;
	}
	

}
