package app;

/** A handler class without _handle. */
public class nohandle {
}
