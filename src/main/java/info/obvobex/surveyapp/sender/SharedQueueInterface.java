package info.obvobex.surveyapp.sender;

import info.obvobex.surveyapp.db.FormResponseEntity;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Interface fields are implicitly static final, so all implementers share one queue.
 */
public interface SharedQueueInterface {
    // Single shared thread-safe FIFO queue of FormResponseEntity objects
    public static ConcurrentLinkedQueue<FormResponseEntity> responsesStack = new ConcurrentLinkedQueue<>();

}
