/*
 * Runs an Undertow HTTP/HTTPS server for a B4J app: setters collect configuration, Add calls load
 * app classes by reflection and register them on a shared PathHandler, and Start builds listeners
 * and the outer handler chain. Every callback into app code goes through callB4JMethod, which runs
 * it on the owner thread of BA.firstInstance and makes the calling worker thread wait. Initialize
 * must come first, and sessions and logging must be set up before the Add calls, because those
 * wrappers are applied when each handler is registered. Static files, gzip, SSL and header removal
 * are read only in Start. Filters are a shared list read on each request, so a filter added after
 * a handler still applies to it.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.ServerConnection;
import io.undertow.server.handlers.PathHandler;
import io.undertow.server.handlers.accesslog.AccessLogReceiver;
import io.undertow.server.handlers.encoding.ContentEncodingRepository;
import io.undertow.server.handlers.encoding.DeflateEncodingProvider;
import io.undertow.server.handlers.encoding.EncodingHandler;
import io.undertow.server.handlers.encoding.GzipEncodingProvider;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.server.handlers.resource.Resource;
import io.undertow.server.handlers.resource.ResourceHandler;
import io.undertow.server.session.InMemorySessionManager;
import io.undertow.server.session.SessionAttachmentHandler;
import io.undertow.server.session.SessionConfig;
import io.undertow.server.session.SessionCookieConfig;
import io.undertow.server.session.SessionManager;
import io.undertow.util.Headers;
import io.undertow.util.SameThreadExecutor;
import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.StreamSourceFrameChannel;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds the configuration until Start, and then the running server until Stop; most setters only
 * store a value and take effect at registration or at Start.
 */
@BA.ShortName("UndertowServer")
@BA.Version(2.318f)
public class UndertowServer {
	/**
	 * Null until Start has run and again after Stop; getRunning reports this.
	 */
	private Undertow server;
	/**
	 * Created by Initialize; every Add call registers a prefix path on it, so Initialize must run
	 * before them.
	 */
	private PathHandler pathHandler;
	private int port = 8080;
	private int portSSL = 8443;
	private boolean useSSL = false;
	/**
	 * -1 leaves the Undertow default in place; Start passes the value to the builder only when it
	 * has been changed.
	 */
	private int ioThreads = -1;
	private int workerThreads = -1;
	private boolean removeServerVersion = false;
	/**
	 * Handed as is to every ServletRequest built by the HTTP and SSE handlers.
	 */
	private String multipartTempDir = null;
	private String keystorePath;
	private String keystorePassword;
	private String packageName;
	/**
	 * Overwritten by each Add call, so it holds the BA from the most recent one.
	 */
	private BA ba;
	/**
	 * Set together with sessionConfig by EnableSessionsWithTimeout and read when a handler is
	 * registered, so each registered handler keeps the manager that existed at that moment.
	 */
	private SessionManager sessionManager;
	private SessionConfig sessionConfig;
	private boolean sessionsEnabled = false;
	/**
	 * When null, Start sets no cipher or protocol socket option and the defaults stay in force.
	 */
	private String[] enabledCipherSuites = null;
	private String[] enabledProtocols = null;
	/**
	 * Read in insertion order on every HTTP and SSE request; WebSocket handlers never consult it.
	 */
	private List<FilterData> filters = new ArrayList<>();
	// Static files support
	private String staticFilesFolder = null;
	private boolean directoryListingEnabled = false;
	/**
	 * A non-null value is what makes Start put the static file wrapper in front of the path
	 * handler.
	 */
	private PathResourceManager staticResourceManager = null;
	// GZIP compression support
	private boolean gzipEnabled = false;
	// Logging support
	private String logsFileFolder = null;
	private int logsRetainDays = 30;
	private String logsTimezone = "UTC";
	/**
	 * Only "common" (any case) selects the common pattern; every other value produces combined.
	 */
	private String logFormat = "combined";
	/**
	 * Set by setLogsFileFolder to true exactly when the folder is non-null and non-empty.
	 */
	private boolean loggingEnabled = false;
	/**
	 * Built once by the first wrapWithLogging call and shared by every wrapped handler; Stop
	 * closes it and clears it.
	 */
	private AccessLogReceiver accessLogReceiver = null;
	private ExecutorService logWriterExecutor = null;
	// Server options
	private UndertowServerOptions serverOptions = null;

	/**
	 * One registered filter: the path pattern as read by pathMatchesFilter, and the single
	 * instance that is reused for every matching request.
	 */
	private static class FilterData {
		String path;
		String filterClassName;
		Object filterObject;

		FilterData(String path, String filterClassName, Object filterObject) {
			this.path = path;
			this.filterClassName = filterClassName;
			this.filterObject = filterObject;
		}
	}

	/**
	 * Replaces the PathHandler, so calling it again drops every handler registered before.
	 */
	public void Initialize() {
		pathHandler = new PathHandler();
		packageName = BA.packageName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPortSSL() {
		return portSSL;
	}

	public void setPortSSL(int portSSL) {
		this.portSSL = portSSL;
	}

	public void setRemoveServerVersionFromResponses(boolean removeServerVersion) {
		this.removeServerVersion = removeServerVersion;
	}

	public boolean getRemoveServerVersionFromResponses() {
		return removeServerVersion;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public void setIoThreads(int ioThreads) {
		this.ioThreads = ioThreads;
	}

	public int getWorkerThreads() {
		return workerThreads;
	}

	public void setWorkerThreads(int workerThreads) {
		this.workerThreads = workerThreads;
	}

	/**
	 * True from a successful Start until Stop.
	 */
	public boolean getRunning() {
		return server != null;
	}

	/**
	 * Turns SSL on; Start then adds an HTTPS listener on portSSL alongside the HTTP one. The
	 * keystore is not opened until Start.
	 */
	public void SetSSLConfiguration(int portSSL, String keystorePath, String keystorePassword) {
		this.portSSL = portSSL;
		this.useSSL = true;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
	}

	/**
	 * Used only when SSL is on, and then as the enabled cipher suites of the listener sockets.
	 */
	public void SetSSLCiphers(String[] enabledCipherSuites) {
		this.enabledCipherSuites = enabledCipherSuites;
	}

	public void SetSSLProtocols(String[] enabledProtocols) {
		this.enabledProtocols = enabledProtocols;
	}

	/**
	 * Uses a 30-minute timeout.
	 */
	public void EnableSessions() {
		EnableSessionsWithTimeout(30);
	}

	/**
	 * Cookies are HttpOnly, Secure and SameSite=Strict on path "/", so browsers send them back
	 * only over HTTPS. The timeout is converted to seconds, e.g. 20 minutes gives 1200. Each call
	 * creates a new in-memory manager, and handlers registered earlier keep the old one.
	 */
	public void EnableSessionsWithTimeout(int timeoutMinutes) {
		sessionsEnabled = true;
		SessionCookieConfig config = new SessionCookieConfig();
		config.setHttpOnly(true);
		config.setSecure(true);
		config.setPath("/");
		config.setAttribute("SameSite", "Strict");

		sessionManager = new InMemorySessionManager("UndertowSessionManager");
		sessionManager.setDefaultSessionTimeout(timeoutMinutes * 60);
		sessionConfig = config;
	}

	/**
	 * Resolves the class as packageName plus the lowercased name, e.g. "Home" in "b4j.example"
	 * becomes "b4j.example.home", and needs a public no-argument constructor. One instance serves
	 * every request under the prefix. Any failure, including from initialization, is rethrown
	 * wrapped as a RuntimeException.
	 */
	public void AddHandler(String path, String className, BA ba) {
		this.ba = ba;
		try {
			Class<?> handlerClass = Class.forName(packageName + "." + className.toLowerCase());
			final Object handlerObject = handlerClass.newInstance();

			// Initialize ProcessGlobals if method exists
			initializeProcessGlobals(handlerObject);

			// Call _initialize with appropriate parameters (supports multiple signatures)
			try {
				invokeInitialize(handlerObject, ba);
			} catch (Exception e) {
				throw new RuntimeException("Failed to initialize handler class: " + className, e);
			}

			HttpHandler rootHandler = new HttpHandler() {
				public void handleRequest(HttpServerExchange exchange) throws Exception {
					// Callbacks block while they wait for the owner thread, so the request is
					// moved off the IO thread; dispatch runs this same handler again on a worker
					// thread.
					if (exchange.isInIoThread()) {
						exchange.dispatch(this);
						return;
					}

					ServletRequest request = new ServletRequest(exchange, multipartTempDir);
					ServletResponse response = new ServletResponse(exchange);

					try {
						// Filters run in the order they were added. A filter whose class has no
						// matching _filter method is skipped, and a result that is not Boolean
						// false lets processing continue.
						for (FilterData filter : filters) {
							if (pathMatchesFilter(exchange.getRequestPath(), filter.path)) {
								Method filterMethod = findB4JMethod(filter.filterObject.getClass(), "_filter", 2);
								if (filterMethod != null) {
									Object result = callB4JMethod(filter.filterObject, filterMethod, request, response);
									// A false result ends the request here, without calling the
									// handler; whatever the filter wrote is the response.
									if (result instanceof Boolean && !((Boolean) result)) {
										return;
									}
								}
							}
						}

						// Looked up again on every request; if it is missing, the exception below
						// turns the request into a 500.
						Method handleMethod = findB4JMethod(handlerObject.getClass(), "_handle", 2);
						if (handleMethod == null) {
							throw new NoSuchMethodException("_handle method not found in handler class");
						}
						callB4JMethod(handlerObject, handleMethod, request, response);
					} catch (Exception e) {
						e.printStackTrace();
						// Once the response has started, the status can no longer change, so the
						// error is only printed.
						if (!exchange.isResponseStarted()) {
							exchange.setStatusCode(500);
							exchange.getResponseSender().send("Internal Server Error: " + e.getMessage());
						}
					}
				}
			};

			// Wrap with session handler if sessions are enabled
			if (sessionsEnabled) {
				// The session handler sits inside the logging wrapper, so the access log covers
				// the whole request.
				SessionAttachmentHandler sessionHandler = new SessionAttachmentHandler(sessionManager, sessionConfig);
				sessionHandler.setNext(rootHandler);
				rootHandler = sessionHandler;
			}

			// Wrap with logging handler if logging is enabled
			rootHandler = wrapWithLogging(rootHandler);

			// Registered as a prefix, so the handler also receives every request path below it.
			pathHandler.addPrefixPath(path, rootHandler);
		} catch (Exception e) {
			throw new RuntimeException("Failed to instantiate handler class: " + className + " in package: " + packageName, e);
		}
	}

	/**
	 * The filter is applied to handlers from AddHandler and AddSseHandler, including those
	 * registered earlier, but not to WebSocket handlers or to files served by the static wrapper.
	 */
	public void AddFilter(String path, String className, BA ba) {
		this.ba = ba;
		try {
			Class<?> filterClass = Class.forName(packageName + "." + className.toLowerCase());
			Object filterObject = filterClass.newInstance();

			// Initialize ProcessGlobals if method exists
			initializeProcessGlobals(filterObject);

			// Call _initialize with appropriate parameters
			try {
				invokeInitialize(filterObject, ba);
			} catch (Exception e) {
				throw new RuntimeException("Failed to initialize filter class: " + className, e);
			}

			filters.add(new FilterData(path, className, filterObject));
		} catch (Exception e) {
			throw new RuntimeException("Failed to instantiate filter class: " + className + " in package: " + packageName, e);
		}
	}

	/**
	 * One app object serves every connection on this path. Each connection gets its own
	 * WebSocketHandler wrapper, which is what the callbacks receive.
	 */
	public void AddWebSocketHandler(String path, String className, BA ba) {
		this.ba = ba;
		try {
			Class<?> handlerClass = Class.forName(packageName + "." + className.toLowerCase());
			final Object wsHandlerObject = handlerClass.newInstance();

			// Initialize ProcessGlobals if method exists
			initializeProcessGlobals(wsHandlerObject);

			// Call _initialize with appropriate parameters
			try {
				invokeInitialize(wsHandlerObject, ba);
			} catch (Exception e) {
				throw new RuntimeException("Failed to initialize WebSocket handler class: " + className, e);
			}

			HttpHandler wsHandler = Handlers.websocket(new WebSocketConnectionCallback() {
				public void onConnect(WebSocketHttpExchange wsExchange, WebSocketChannel channel) {
					final WebSocketHandler wsHandler = new WebSocketHandler(channel);

					// Execute callbacks on worker thread instead of directly on IO thread
					channel.getWorker().execute(() -> {
						try {
							Method onConnect = findB4JMethod(wsHandlerObject.getClass(), "_websocket_connected", 1);
							if (onConnect != null) {
								callB4JMethod(wsHandlerObject, onConnect, wsHandler);
							}

							// The listener is installed only after the connected callback returns,
							// and frames are not read until resumeReceives below, so no message
							// callback can come before the connected one.
							channel.getReceiveSetter().set(new AbstractReceiveListener() {
								protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
									// The text is read out of the message here, before the
									// hand-off to the worker.
									final String data = message.getData();
									// Execute message callback on worker thread
									ch.getWorker().execute(() -> {
										try {
											Method onTextMsg = findB4JMethod(wsHandlerObject.getClass(), "_websocket_textmessage", 2);
											if (onTextMsg != null) {
												callB4JMethod(wsHandlerObject, onTextMsg, wsHandler, data);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									});
								}

								protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
									// The pooled buffers are copied into a byte array now, before
									// the worker task runs, and then given back to the pool. This way
									// the task never reads from the message's buffers.
									final byte[] data = toByteArray(message.getData().getResource());
									message.getData().free();
									// Execute message callback on worker thread
									ch.getWorker().execute(() -> {
										try {
											Method onBinMsg = findB4JMethod(wsHandlerObject.getClass(), "_websocket_binarymessage", 2);
											if (onBinMsg != null) {
												callB4JMethod(wsHandlerObject, onBinMsg, wsHandler, data);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									});
								}

								// The wrapper is marked closed before the disconnect callback is
								// queued.
								protected void onClose(WebSocketChannel ch, StreamSourceFrameChannel channel) throws IOException {
									wsHandler.markClosed();
									// Reads the close frame and sends the close reply.
									super.onClose(ch, channel);
									// Execute close callback on worker thread
									ch.getWorker().execute(() -> {
										try {
											Method onDisconnect = findB4JMethod(wsHandlerObject.getClass(), "_websocket_disconnected", 1);
											if (onDisconnect != null) {
												callB4JMethod(wsHandlerObject, onDisconnect, wsHandler);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									});
								}

								// Copies the remaining bytes of every buffer in order, e.g.
								// buffers holding 3 and 5 bytes give an 8-byte array with the
								// second buffer starting at offset 3. Reading moves each buffer's
								// position to its limit.
								private byte[] toByteArray(java.nio.ByteBuffer[] buffers) {
									int totalSize = 0;
									for (java.nio.ByteBuffer b : buffers) {
										totalSize += b.remaining();
									}
									byte[] result = new byte[totalSize];
									int offset = 0;
									for (java.nio.ByteBuffer b : buffers) {
										int size = b.remaining();
										b.get(result, offset, size);
										offset += size;
									}
									return result;
								}
							});

							channel.resumeReceives();

						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
			});

			// Wrap with session handler if sessions are enabled
			if (sessionsEnabled) {
				SessionAttachmentHandler sessionHandler = new SessionAttachmentHandler(sessionManager, sessionConfig);
				sessionHandler.setNext(wsHandler);
				wsHandler = sessionHandler;
			}

			// Wrap with logging handler if logging is enabled
			wsHandler = wrapWithLogging(wsHandler);

			pathHandler.addPrefixPath(path, wsHandler);
		} catch (Exception e) {
			throw new RuntimeException("Failed to instantiate WebSocket handler class: " + className + " in package: " + packageName, e);
		}
	}

	/**
	 * Each request gets its own SseEmitter, which is passed to the app's connect and disconnect
	 * callbacks; the app object itself is shared by every stream.
	 */
	public void AddSseHandler(String path, String className, BA ba) {
		this.ba = ba;
		try {
			Class<?> handlerClass = Class.forName(packageName + "." + className.toLowerCase());
			final Object sseHandlerObject = handlerClass.newInstance();

			// Initialize ProcessGlobals if method exists
			initializeProcessGlobals(sseHandlerObject);

			// Call _initialize with appropriate parameters
			try {
				invokeInitialize(sseHandlerObject, ba);
			} catch (Exception e) {
				throw new RuntimeException("Failed to initialize SSE handler class: " + className, e);
			}

			HttpHandler sseHttpHandler = new HttpHandler() {
				public void handleRequest(HttpServerExchange exchange) throws Exception {
					if (exchange.isInIoThread()) {
						exchange.dispatch(this);
						return;
					}

					ServletRequest request = new ServletRequest(exchange, multipartTempDir);
					ServletResponse response = new ServletResponse(exchange);

					// Run filters
					for (FilterData filter : filters) {
						if (pathMatchesFilter(exchange.getRequestPath(), filter.path)) {
							Method filterMethod = findB4JMethod(filter.filterObject.getClass(), "_filter", 2);
							if (filterMethod != null) {
								Object result = callB4JMethod(filter.filterObject, filterMethod, request, response);
								if (result instanceof Boolean && !((Boolean) result)) {
									return;
								}
							}
						}
					}

					// Create SSE emitter
					final SseEmitter emitter = new SseEmitter(exchange);

					// Set close callback
					emitter.setOnClose(new Runnable() {
						public void run() {
							try {
								Method onDisconnect = findB4JMethod(sseHandlerObject.getClass(), "_sse_disconnected", 1);
								if (onDisconnect != null) {
									callB4JMethod(sseHandlerObject, onDisconnect, emitter);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					// Add connection close listener to mark emitter as closed
					exchange.getConnection().addCloseListener(new ServerConnection.CloseListener() {
						public void closed(ServerConnection conn) {
							emitter.markClosed();
						}
					});

					// Call _sse_connected with request and emitter
					try {
						// A two-argument lookup accepts 2 or 3 parameters and receives the request
						// and the emitter; only when none is found does the one-argument form get
						// the emitter alone.
						Method connectMethod = findB4JMethod(sseHandlerObject.getClass(), "_sse_connected", 2);
						if (connectMethod != null) {
							callB4JMethod(sseHandlerObject, connectMethod, request, emitter);
						} else {
							// Try with just emitter parameter
							connectMethod = findB4JMethod(sseHandlerObject.getClass(), "_sse_connected", 1);
							if (connectMethod != null) {
								callB4JMethod(sseHandlerObject, connectMethod, emitter);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						emitter.Close();
					}
					// Keeps the exchange from ending when this handler returns, so the stream stays
					// open until the emitter's Close or until the client goes away.
					exchange.dispatch(SameThreadExecutor.INSTANCE, () -> { });
				}
			};

			// Wrap with session handler if sessions are enabled
			if (sessionsEnabled) {
				SessionAttachmentHandler sessionHandler = new SessionAttachmentHandler(sessionManager, sessionConfig);
				sessionHandler.setNext(sseHttpHandler);
				sseHttpHandler = sessionHandler;
			}

			// Wrap with logging handler if logging is enabled
			sseHttpHandler = wrapWithLogging(sseHttpHandler);

			pathHandler.addPrefixPath(path, sseHttpHandler);
		} catch (Exception e) {
			throw new RuntimeException("Failed to instantiate SSE handler class: " + className + " in package: " + packageName, e);
		}
	}

	public String getMultipartTempDir() {
		return multipartTempDir;
	}

	public void setMultipartTempDir(String multipartTempDir) {
		this.multipartTempDir = multipartTempDir;
	}

	/**
	 * Read only by Start, so it must be called before Start. The second argument to
	 * PathResourceManager is its transfer minimum size in bytes.
	 */
	public void SetStaticFilesFolder(String path, boolean enableDirectoryListing) {
		this.staticFilesFolder = path;
		this.directoryListingEnabled = enableDirectoryListing;
		this.staticResourceManager = new PathResourceManager(Paths.get(path), 100);
	}

	/**
	 * Builds the chain from the inside out, giving header removal, then gzip, then static files
	 * with logging, then the path handler for each request. The keystore is loaded before anything
	 * is built, so a keystore error aborts Start.
	 */
	public void Start() throws Exception {
		Undertow.Builder serverBuilder = Undertow.builder();

		// Apply explicit threading configuration if set
		if (ioThreads != -1) {
			serverBuilder.setIoThreads(ioThreads);
		}
		if (workerThreads != -1) {
			serverBuilder.setWorkerThreads(workerThreads);
		}

		// Apply server options if configured
		applyServerOptions(serverBuilder);

		// The HTTP listener is always added and binds every IPv4 interface, even when HTTPS is
		// enabled.
		serverBuilder.addHttpListener(port, "0.0.0.0");
		if (useSSL) {
			SSLContext sslContext = createSSLContext();
			// Configure SSL cipher suites if specified
			if (enabledCipherSuites != null) {
				serverBuilder.setSocketOption(org.xnio.Options.SSL_ENABLED_CIPHER_SUITES, org.xnio.Sequence.of(enabledCipherSuites));
			}
			// Configure SSL protocols if specified
			if (enabledProtocols != null) {
				serverBuilder.setSocketOption(org.xnio.Options.SSL_ENABLED_PROTOCOLS, org.xnio.Sequence.of(enabledProtocols));
			}
			serverBuilder.addHttpsListener(portSSL, "0.0.0.0", sslContext);
		}

		HttpHandler rootHandler = pathHandler;

		// Wrap with static resource handler if configured
		if (staticResourceManager != null) {
			// Copies held in final locals so the anonymous handler below can capture them.
			final PathHandler finalPathHandler = pathHandler;
			final PathResourceManager staticRM = staticResourceManager;
			final ResourceHandler resourceHandler = new ResourceHandler(staticResourceManager, pathHandler);
			resourceHandler.setDirectoryListingEnabled(directoryListingEnabled);

			// Wrap with logging if enabled
			rootHandler = wrapWithLogging(new HttpHandler() {
				public void handleRequest(HttpServerExchange exchange) throws Exception {
					// The static file wins when a regular file exists at the relative path, and so
					// does a directory when listing is enabled. Missing files, and directories
					// without listing, fall through to the registered handlers, so a file can
					// shadow a handler prefix.
					Resource resource = staticRM.getResource(exchange.getRelativePath());
					if (resource != null && (!resource.isDirectory() || resourceHandler.isDirectoryListingEnabled())) {
						resourceHandler.handleRequest(exchange);
					} else {
						finalPathHandler.handleRequest(exchange);
					}
				}
			});
		}

		// Wrap with GZIP compression if enabled
		if (gzipEnabled) {
			// Gzip has priority 100 and deflate 50, so gzip is chosen when a client accepts both
			// equally.
			ContentEncodingRepository encodingRepository = new ContentEncodingRepository()
				.addEncodingHandler("gzip", new GzipEncodingProvider(), 100)
				.addEncodingHandler("deflate", new DeflateEncodingProvider(), 50);
			EncodingHandler encodingHandler = new EncodingHandler(encodingRepository);
			// Compression wraps the static file wrapper as well, so files are compressed too.
			encodingHandler.setNext(rootHandler);
			rootHandler = encodingHandler;
		}

		// Wrap with server header removal if configured
		if (removeServerVersion) {
			final HttpHandler originalHandler = rootHandler;
			rootHandler = new HttpHandler() {
				public void handleRequest(HttpServerExchange exchange) throws Exception {
					// Remove server header when the response is committed, since the handlers that
					// dispatch to a worker thread set it after this call has returned
					exchange.addResponseCommitListener(committed -> committed.getResponseHeaders().remove(Headers.SERVER));
					originalHandler.handleRequest(exchange);
				}
			};
		}

		server = serverBuilder.setHandler(rootHandler).build();
		server.start();
	}

	/**
	 * Safe to call when not running. The next wrapWithLogging call after this creates a fresh
	 * receiver and executor.
	 */
	public void Stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
		// Clean up logging resources
		if (accessLogReceiver != null) {
			// Errors while closing the receiver, including a receiver that is not Closeable, are
			// swallowed.
			try {
				((java.io.Closeable) accessLogReceiver).close();
			} catch (Exception e) {
				// Ignore
			}
			accessLogReceiver = null;
		}
		if (logWriterExecutor != null) {
			// shutdown lets log writes already queued finish but accepts no new ones.
			logWriterExecutor.shutdown();
			logWriterExecutor = null;
		}
	}

	public boolean getSSLEnabled() {
		return useSSL;
	}

	public void EnableGzip() {
		this.gzipEnabled = true;
	}

	public String getStaticFilesFolder() {
		return staticFilesFolder;
	}

	/**
	 * Keeps the directory listing setting already chosen.
	 */
	public void setStaticFilesFolder(String staticFilesFolder) {
		SetStaticFilesFolder(staticFilesFolder, directoryListingEnabled);
	}

	public int getSSLPort() {
		return portSSL;
	}

	/**
	 * A concurrent map that handler objects running on different threads can share; like any
	 * ConcurrentHashMap it rejects null keys and values.
	 */
	public Map<String, Object> CreateThreadSafeMap() {
		return new ConcurrentHashMap<String, Object>();
	}

	public String getLogsFileFolder() {
		return logsFileFolder;
	}

	/**
	 * Must be set before the Add calls and Start, because wrapWithLogging checks it when each
	 * handler is wrapped.
	 */
	public void setLogsFileFolder(String folder) {
		this.logsFileFolder = folder;
		this.loggingEnabled = (folder != null && !folder.isEmpty());
	}

	public int getLogsRetainDays() {
		return logsRetainDays;
	}

	public void setLogsRetainDays(int days) {
		this.logsRetainDays = days;
	}

	public String getLogsTimezone() {
		return logsTimezone;
	}

	public void setLogsTimezone(String timezone) {
		this.logsTimezone = timezone;
	}

	public String getLogFormat() {
		return logFormat;
	}

	public void setLogFormat(String format) {
		this.logFormat = format;
	}

	/**
	 * Stored only; Start applies it to the builder.
	 */
	public void SetOptions(UndertowServerOptions options) {
		this.serverOptions = options;
	}

	@BA.Hide
	private void applyServerOptions(Undertow.Builder builder) {
		if (serverOptions != null) {
			serverOptions.applyTo(builder);
		}
	}

	@BA.Hide
	private HttpHandler wrapWithLogging(HttpHandler handler) {
		if (!loggingEnabled || logsFileFolder == null) {
			return handler;
		}

		try {
			// Initialize access log receiver only once
			if (accessLogReceiver == null) {
				java.nio.file.Path logDir = Paths.get(logsFileFolder);
				logWriterExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

				// Create file-based access log receiver
				accessLogReceiver = io.undertow.server.handlers.accesslog.DefaultAccessLogReceiver.builder()
					.setLogBaseName("access_log.")
					.setLogNameSuffix("log")
					.setOutputDirectory(logDir)
					.setLogWriteExecutor(logWriterExecutor)
					.setRotate(true)
					.build();
			}

			String pattern;
			// Matched ignoring case, e.g. "COMMON" gives the common pattern and "json" falls back
			// to combined.
			if ("common".equalsIgnoreCase(logFormat)) {
				pattern = "common";
			} else {
				pattern = "combined";
			}

			return new io.undertow.server.handlers.accesslog.AccessLogHandler(
				handler,
				accessLogReceiver,
				pattern,
				Undertow.class.getClassLoader()
			);
		} catch (Exception e) {
			// If logging initialization fails, log to stderr and continue without logging
			System.err.println("Failed to initialize access logging: " + e.getMessage());
			return handler;
		}
	}

	@BA.Hide
	private SSLContext createSSLContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream fis = new FileInputStream(keystorePath)) {
			keyStore.load(fis, keystorePassword.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keystorePassword.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext;
	}

	@BA.Hide
	private Method findB4JMethod(Class<?> clazz, String methodName, int paramCount) {
		for (Method method : clazz.getMethods()) {
			if (method.getName().equalsIgnoreCase(methodName)) {
				// Normal method: params = paramCount
				// B4J instance method: params = paramCount + 1 (first param is "me")
				int methodParamCount = method.getParameterCount();
				if (methodParamCount == paramCount || methodParamCount == paramCount + 1) {
					return method;
				}
			}
		}
		return null;
	}

	@BA.Hide
	private Object callB4JMethod(Object instance, Method method, Object... args) throws Exception {
		Object result;
		Object[] invokeArgs;
		// B4J instance method: first param is "me" (this)
		if (method.getParameterCount() == args.length + 1) {
			invokeArgs = new Object[args.length + 1];
			invokeArgs[0] = instance;
			System.arraycopy(args, 0, invokeArgs, 1, args.length);
		} else {
			invokeArgs = args;
		}

		if (BA.firstInstance.getOwnerThread() == Thread.currentThread()) {
			result = method.invoke(instance, invokeArgs);
		} else {
			final Object[] returnValue = new Object[1];
			final Exception[] exception = new Exception[1];
			final Object[] finalInvokeArgs = invokeArgs;
			java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
			BA.firstInstance.postRunnable(() -> {
				try {
					returnValue[0] = method.invoke(instance, finalInvokeArgs);
				} catch (Exception e) {
					exception[0] = e;
				} finally {
					latch.countDown();
				}
			});
			// The worker thread is held here until the owner thread has run the call, which is why
			// handlers first leave the IO thread.
			latch.await();
			if (exception[0] != null) {
				throw exception[0];
			} else {
				result = returnValue[0];
			}
		}
		return result;
	}

	@BA.Hide
	private void initializeProcessGlobals(Object handlerObject) {
		try {
			Method initializeProcessGlobals = handlerObject.getClass().getMethod("initializeProcessGlobals");
			initializeProcessGlobals.invoke(handlerObject);
		} catch (NoSuchMethodException e) {
			// Method doesn't exist, skip silently (it's optional)
		} catch (Exception e) {
			// Invocation error, log but don't throw
			e.printStackTrace();
		}
	}

	@BA.Hide
	private void invokeInitialize(Object handlerObject, BA ba) throws Exception {
		// Try to get _initialize method (case-insensitive)
		Method init = null;
		for (Method m : handlerObject.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase("_initialize")) {
				init = m;
				if (m.getParameterCount() == 2) {
					break; // Found the full signature
				}
			}
		}

		if (init == null) {
			return; // No _initialize method, that's okay
		}

		// Invoke with appropriate parameters based on what exists
		switch (init.getParameterCount()) {
			case 0:
				init.invoke(handlerObject);
				break;
			case 1:
				init.invoke(handlerObject, ba);
				break;
			case 2:
				// Full B4J signature: _initialize (me, ba)
				init.invoke(handlerObject, handlerObject, ba);
				break;
		}
	}

	@BA.Hide
	private boolean pathMatchesFilter(String requestPath, String filterPath) {
		if (filterPath.equals("*") || filterPath.equals("/*")) {
			return true;
		}
		if (filterPath.endsWith("/*")) {
			String prefix = filterPath.substring(0, filterPath.length() - 2);
			return requestPath.startsWith(prefix);
		}
		return requestPath.equals(filterPath);
	}
}
