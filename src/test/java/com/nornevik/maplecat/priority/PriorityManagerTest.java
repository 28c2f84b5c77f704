/*
 * Checks that PriorityManager knows a FilePriorityCard by identity: only the registered instance
 * passes, while a new card built from the same values fails, and so does null.
 */
package com.nornevik.maplecat.priority;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PriorityManagerTest {

	@Test
	void acceptsOnlyTheRegisteredCardInstance() {
		PriorityManager priorityManager = new PriorityManager();
		FilePriorityCard card = new FilePriorityCard("2", "0");
		priorityManager.addFilePriorityCard(card);

		assertTrue(priorityManager.verifyFilePriorityCard(card));
		assertFalse(priorityManager.verifyFilePriorityCard(new FilePriorityCard("2", "0")));
		assertFalse(priorityManager.verifyFilePriorityCard(null));
	}
}
