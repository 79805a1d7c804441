/*
 * Holds a message whose payload is one topic plus its local store items and notes. Every
 * constructor fixes the version at 1f. The message counts as valid only when the base checks pass
 * and a topic is set. The list getters never return null, which lets the exporter iterate them
 * without checks.
 */
package ch.miretec.ilp.book.msg.fulltopic;

import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessagePayloadType;

import java.util.ArrayList;
import java.util.List;

public class ILPFullTopicMessage extends ILPMessage {

	private ILPTopic topic;
	private List<ILPLocalStoreItem> localStoreList;
	private List<ILPNote> noteList;
	
	/**
	 * Uses XML payload and the full topic content type; convertFromDTO relies on this constructor,
	 * so incoming messages always get this content type.
	 */
	public ILPFullTopicMessage() {
		super(1f, ILPMessagePayloadType.PAYLOAD_TYPE_XML, ILPMessageContentType.CONTENT_TYPE_FULLTOPIC);
	}
	
	public ILPFullTopicMessage(ILPMessagePayloadType payloadType, ILPMessageContentType contentType) {
		super(1f, payloadType, contentType);
	}
	
	public ILPFullTopicMessage(ILPMessagePayloadType payloadType, ILPMessageContentType contentType, ILPTopic topic, List<ILPLocalStoreItem> localStoreList, List<ILPNote> noteList) {
		super(1f, payloadType, contentType);
		
		this.topic = topic;
		this.localStoreList = localStoreList;
		this.noteList = noteList;
	}
	
	@Override
	public boolean isValid() {
		// Local store and note lists are not checked, since their getters supply empty lists when
		// unset.
		return super.isValid() && topic != null;
	}

	public ILPTopic getTopic() {
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	/**
	 * A null field is replaced by a new empty list stored back into the field, so items added
	 * through the returned list are kept. Calling setLocalStoreList(null) restores null until the
	 * next get.
	 */
	public List<ILPLocalStoreItem> getLocalStoreList() {
		if(localStoreList == null) {
			localStoreList = new ArrayList<>();
		}
		return localStoreList;
	}

	public void setLocalStoreList(List<ILPLocalStoreItem> localStoreList) {
		this.localStoreList = localStoreList;
	}

	public List<ILPNote> getNoteList() {
		if(noteList == null) {
			noteList = new ArrayList<>();
		}
		return noteList;
	}

	public void setNoteList(List<ILPNote> noteList) {
		this.noteList = noteList;
	}
	
	@Override
	public String toString() {
		// Prints only the topic and the base message; the local store and note lists are left out.
		return "ILPFullTopicMessage [topic=" + topic + ", toString()="
				+ super.toString() + "]";
	}

}
