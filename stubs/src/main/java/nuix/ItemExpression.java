// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface ItemExpression<T> {
    T evaluate(Item item);
}
