/*
 * Bean for one public-service entry shown pinned on the home page or under more services.
 * is_pop_top can be set but has no getter, while the other six fields can be both set and read.
 */
package com.dalletra.roseapp.dto;

/**
 * 公共服务项目（首页置顶及更多服务）
 */
public class PopTopPublicDto {

	// 序号
	private String idx;
	// 标题
	private String title;
	// 图片名
	private String image;
	// 链接地址
	private String url;
	// 是否置顶
	private String is_pop_top;
	// 是否启用
	private String is_used;
	// 分类：学生卡／社会大课堂／课标
	private String category;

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

	public void setIs_pop_top(String is_pop_top) {
		this.is_pop_top = is_pop_top;
	}

	public String getIs_used() {
		return is_used;
	}

	public void setIs_used(String is_used) {
		this.is_used = is_used;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
