package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.page.IContentTypeMapInfo;
import com.nornevik.maplecat.priority.FilePriorityCard;

/**
 * One ContentTypeMap entry: the extension patterns (e.g. "*.html", "*" for the default type,
 * "*.nsp" for the NSP default) that map to one content type, with its priority parts. Compared
 * by identity, as the mappers expect.
 */
public class ContentTypeMapInfoImpl implements IContentTypeMapInfo {
	private String[] ext_type_arr = null;
	private String content_type = null;
	private FilePriorityCard filePriorityCard = null;
	private String delegate_priority_str = null;
	private String usr_specified_priority_str = null;
	private String hierarchy_priority_str = null;
	private String sib_priority_str = null;

	public ContentTypeMapInfoImpl(String[] ext_type_arr, String content_type, FilePriorityCard filePriorityCard,
			String delegate_priority_str, String usr_specified_priority_str, String hierarchy_priority_str,
			String sib_priority_str) {
		this.ext_type_arr = ext_type_arr;
		this.content_type = content_type;
		this.filePriorityCard = filePriorityCard;
		this.delegate_priority_str = delegate_priority_str;
		this.usr_specified_priority_str = usr_specified_priority_str;
		this.hierarchy_priority_str = hierarchy_priority_str;
		this.sib_priority_str = sib_priority_str;
	}

	public String[] getExtTypes() {
		return ext_type_arr;
	}
	public String getContentType() {
		return content_type;
	}
	public FilePriorityCard getFilePriorityCard() {
		return filePriorityCard;
	}
	public String getDelegate_priority_str() {
		return delegate_priority_str;
	}
	public String getUsr_specified_priority_str() {
		return usr_specified_priority_str;
	}
	public String getHierarchy_priority_str() {
		return hierarchy_priority_str;
	}
	public String getSib_priority_str() {
		return sib_priority_str;
	}
}
