/*
 * Single-method supplier of an untyped Object; WorkSchedulerProvider always returns one fixed
 * instance.
 */
package inject;

/**
 * Supplies a value on demand.
 */
public interface Provider {
    Object get();
}
