package com.pelredor.neo.model;

import java.util.ArrayList;

/**
 * A comment on a content or tag as CmsAdapter shows it: its id, sender ("fr") and, for a reply
 * (type 2), the user answered ("to"), the words, the nicks mentioned and the time.
 */
public class Cms {
	String cid;
	int type;
	String cont;
	String time;
	String frId;
	String frNick;
	String frAvatar;
	String toAvatar;
	ArrayList<String> atList;

	public String getCid() {
		return cid;
	}

	/** 2 for a reply to another comment. */
	public int getType() {
		return type;
	}

	public String getCont() {
		return cont;
	}

	public String getTime() {
		return time;
	}

	public String getFrId() {
		return frId;
	}

	public String getFrNick() {
		return frNick;
	}

	public String getFrAvatar() {
		return frAvatar;
	}

	public String getToAvatar() {
		return toAvatar;
	}

	public ArrayList<String> getAtList() {
		return atList;
	}
}
