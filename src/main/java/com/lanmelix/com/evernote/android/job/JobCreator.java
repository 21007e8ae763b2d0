package com.lanmelix.com.evernote.android.job;

/**
 * Makes the job that runs for a tag.
 */
public interface JobCreator {
    /**
     * @return the job for the tag, or null when this creator doesn't know the tag
     */
    Job create(String tag);
}
