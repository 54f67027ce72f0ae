package com.bradato.sysstate;

import com.bradato.messages.MessageId;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A DocumentState instance represents a document that is currently in the "system" at a particular point in time.
 * That is, it might be queued up in a manager, queued up in a worker, being processed by a particular component in
 * a particular worker, etc.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class DocumentState implements Comparable<DocumentState>, Serializable {
  private static final long serialVersionUID = 3883664237855858938L;

  public static enum Status {
    HeldForGroup,
    Queued,
    Queuing,
    MessageIsBeingProcessed,
    ProcessingDocument,
    InitialState,
  }
  
  public static enum ThreadType {
    Worker,
    Manager,
    Receiver,
    Unknown
  }
  
  /**
   * JAXB reports InitialState when the element has no content; the field initializer gives the
   * same default for new instances.
   */
  @XmlElement(defaultValue="InitialState")
  private Status state = Status.InitialState;
  private String componentName = null;
  @XmlElement(defaultValue = "Unknown")
  private ThreadType threadType = ThreadType.Unknown;
  private String threadName;
  private String documentId = "?";
  private MessageId messageId = null;
  /**
   * This placeholder text is shown until a real uri is set.
   */
  private String fromOrToUri = "-- on queue --";
  private float docSize = 0f;
  private String messageClass;
  
	public float getDocumentSize() {
		return docSize;
	}

	public void setDocumentSize(float docSize) {
		this.docSize = docSize;
	}

  public DocumentState() { }

  public Status getState() {
    return state;
  }

  public void setState(Status state) {
    this.state = state;
  }

  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public ThreadType getThreadType() {
    return threadType;
  }
  
  public void setThreadType(ThreadType threadType) {
    this.threadType = threadType;
  }
  
  public String getDocumentId() {
    return documentId;
  }

  public void setDocumentId(String docId) {
    this.documentId = docId;
  }

  public MessageId getMessageId() {
    return messageId;
  }

  public void setMessageId(MessageId msgId) {
    this.messageId = msgId;
  }
  
  /**
   * @return the "from" uri, if this document hasn't been processed yet and is sitting on the manager's
   * metadata queue.
   */
  public String getFromOrToUri() {
    return fromOrToUri;
  }

  public void setFromOrToUri(String fromOrToUri) {
    this.fromOrToUri = fromOrToUri;
  }

  /**
   * NOTE: we only compare document ids...
   * {@inheritDoc}
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object other) {
    // Equality uses documentId alone. States for the same document in different components or
    // messages are therefore equal, and a HashSet keeps only one of them. Every state whose id was
    // never set shares the "?" id, so they are all equal.
    if (!(other instanceof DocumentState)) return false;
    // A null documentId, set through setDocumentId(null), makes equals and hashCode throw
    // NullPointerException.
    return this.documentId.equals(((DocumentState)other).documentId);
  }
  
  @Override
  public int hashCode() {
    return this.documentId.hashCode();
  }

  @Override
  public int compareTo(DocumentState o) {
    // The order is by messageId and then documentId, so two states that are equal by documentId
    // can still compare as non-zero.
    if (o == null) return 1; // define that a null object is sorted higher than non-null
    
    // sort by messageId first
    int c = ObjectUtils.compareTo(this.messageId, o.messageId);
    if (c != 0) return c;
    
    // Message IDs were the same so compare doc Ids
    return ObjectUtils.compareTo(this.documentId, o.documentId);
  }

	public String getThreadName() {
		return this.threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	
	@Override
	public String toString() {
		// The third label/value pair reads "messageType: <class>" when a message class is set, and
		// otherwise "docid: <id>".
		return String.format("[uri: %s, msgId: %s, %s: %s, state: %s, componentName: %s, threadType: %s, threadName: %s]", 
				fromOrToUri,
				messageId,
				(this.messageClass != null ? "messageType" : "docid"),
				(this.messageClass != null ? this.messageClass : this.documentId),
				state,
				componentName,
				threadType,
				threadName
				);
	}

    public String getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }
}
