/*
 * Callers extend one of the typed subclasses, whose final internalDone forwards to their done.
 */
package cn.bmob;

/**
 * What BackgroundTask hands its result or its error to. Each callback passes them on to the done
 * method that callers override.
 */
public abstract class BmobCallback<T> {

	abstract void internalDone(T result, BmobException e);
}
