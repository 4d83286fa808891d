// Stand-in for the B4J runtime's AbsObjectWrapper, which no registry serves: only the members this
// library calls.
package anywheresoftware.b4a;

public abstract class AbsObjectWrapper<T> {
    private T object;

    public static <T> AbsObjectWrapper<T> ConvertToWrapper(AbsObjectWrapper<T> wrapper, T object) {
        wrapper.object = object;
        return wrapper;
    }

    public T getObject() {
        return object;
    }

    protected void setObject(T object) {
        this.object = object;
    }
}
