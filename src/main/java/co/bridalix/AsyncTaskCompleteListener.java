/*
 * Receives OkhttpRequester's answer: the body with its flag, or onTimeOut on any failure.
 */
package co.bridalix;

public interface AsyncTaskCompleteListener {
    void onTaskCompleted(String response, int flag);

    void onTimeOut();
}
