/*
 * Callback a page decode reports to: startPage, then shouldStop before each step (true stops the
 * decode there), then endPage.
 */
package org.jpedal.callbacks;

public interface SearchCallback {

    boolean isActive();

    void startPage(int page);

    boolean shouldStop();

    void endPage(int page);

    String getMessage();

    void setMessage(String message);
}
