/*
 * Adds web content to the fragment contract: a web client, JavaScript calls, storage updates, form
 * attachments and their replies.
 */
package net.zalsarix.util;

import java.util.HashMap;

/**
 * Interface for all FragmentContents
 */
public interface IntFrgContent extends IntFrgBase {
	void setWebClient(AppWebClient webclient);
	void runJs(HashMap<String, Object> map);
	void storageVar(HashMap<String, Object> map);
	void storageUpdate(HashMap<String, Object> map);
	void formattach(HashMap<String, Object> map); 
	void formattachReply(Object obj);
}
