package com.nornevik.maplecat.priority;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import jp.nihonsoft.util.AttrContext;

/**
 * Keeps the file priority cards handed out by the motor, host and weppli contexts, so that a card
 * made elsewhere (e.g. one forged by a config file) is refused.
 */
public class PriorityManager {
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;
	private final Set<FilePriorityCard> filePriorityCardSet = Collections.synchronizedSet(
			Collections.newSetFromMap(new IdentityHashMap<FilePriorityCard, Boolean>()));

	public PriorityManager() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized(this) {
			if(fg_class_inited == false) {
				initAttrContext = p_initAttrContext;
				fg_class_inited = true;
			}
		}
	}

	public void addFilePriorityCard(FilePriorityCard filePriorityCard) {
		filePriorityCardSet.add(filePriorityCard);
	}

	/**
	 * @return true only for a card that was registered (the same instance); false for null.
	 */
	public boolean verifyFilePriorityCard(FilePriorityCard filePriorityCard) {
		if(filePriorityCard == null) {
			return false;
		}
		return filePriorityCardSet.contains(filePriorityCard);
	}
}
