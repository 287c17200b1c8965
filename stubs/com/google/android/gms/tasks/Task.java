// Stand-in for Google Play services' Task: here every task has completed when it is handed out.
package com.google.android.gms.tasks;

/**
 * Listeners run at once, not later on the main thread as in Play services.
 */
public class Task<T> {
  final T result;
  final Exception exception;

  Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (exception == null) listener.onSuccess(result);
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    if (exception != null) listener.onFailure(exception);
    return this;
  }
}
