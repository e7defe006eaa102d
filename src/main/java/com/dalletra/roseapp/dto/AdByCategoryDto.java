/*
 * Plain data holder for one home-page carousel ad. Every field is a String, so the flags is_open
 * and is_used hold text values such as "1" rather than booleans.
 */
package com.dalletra.roseapp.dto;

/**
 * 首页广告位（轮播图）
 */
public class AdByCategoryDto {

	// 序号
	private String idx;
	// 标题
	private String title;
	// 图片名
	private String image;
	// 链接地址
	private String url;
	// "1"：用外部浏览器打开，否则在应用内打开
	private String is_open;
	// 是否启用
	private String is_used;

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIs_open() {
		return is_open;
	}

	public void setIs_open(String is_open) {
		this.is_open = is_open;
	}

	public String getIs_used() {
		return is_used;
	}

	public void setIs_used(String is_used) {
		this.is_used = is_used;
	}
}
