/*
 * Carries progress values, API results and RemoteConfig outcomes in this code.
 */
package fenririo.adrama.model;

/**
 * A single-method callback that receives one result.
 */
public interface Callback<T> {
    void run(T result);
}
