/*
 * Callback interface that receives a Widget through its accept method.
 */
package unnamed;

public interface Visitor {
    void accept(final Widget widget);
}
