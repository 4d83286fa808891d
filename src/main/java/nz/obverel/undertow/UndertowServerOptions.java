/*
 * Collects Undertow server option values and copies only the ones that were actually chosen onto
 * an Undertow.Builder. Numeric options use -1 as "not chosen" and the charset uses null. Each
 * boolean option keeps its value in a private field with a companion _set flag that its setter
 * raises. applyTo reads this state and calls setServerOption once per chosen option, so anything
 * left untouched keeps whatever the builder would otherwise use. Callers assign fields and call
 * setters first, then call applyTo; values are copied at that moment, so later changes to this
 * object do not reach a builder already configured.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;

@BA.ShortName ("UndertowServerOptions")
public class UndertowServerOptions {

	// Does nothing, because every field already starts at its "not chosen" value, so an instance
	// is usable right after construction.
	public UndertowServerOptions() {
		
	}

	// Empty; no setup is needed before fields are assigned or applyTo is called.
	public void Initialize() {
		
	}

	// The -1 sentinel means "leave the builder alone", so -1 itself can never be sent as a real
	// setting, while 0 and other negative values are sent as given.
	public int MAX_HEADER_SIZE = -1;

	// Kept as a long; applyTo tests it against -1 the same way as the int options.
	public long MAX_ENTITY_SIZE = -1;

	public long MULTIPART_MAX_ENTITY_SIZE = -1;

	public int MAX_PARAMETERS = -1;

	public int MAX_HEADERS = -1;
	
	public int MAX_COOKIES = -1;

	public int MAX_BUFFERED_REQUEST_SIZE = -1;

	public int MAX_CACHED_HEADER_SIZE = -1;

	public int HTTP_HEADERS_CACHE_SIZE = -1;

	public int MAX_CONCURRENT_REQUESTS_PER_CONNECTION = -1;

	public int MAX_QUEUED_READ_BUFFERS = -1;

	public int MAX_AJP_PACKET_SIZE = -1;

	public int IDLE_TIMEOUT = -1;

	public int REQUEST_PARSE_TIMEOUT = -1;

	public int NO_REQUEST_TIMEOUT = -1;

	public int SHUTDOWN_TIMEOUT = -1;

	// Booleans cannot use a sentinel because both values are meaningful, so each value is paired
	// with a _set flag; only its setter raises the flag, and applyTo skips the option while the
	// flag is false.
	private boolean _ENABLE_HTTP2 = false;

	// Once raised, a flag is never cleared, so an option cannot be returned to "not chosen" except
	// by using a new instance.
	private boolean _ENABLE_HTTP2_set = false;

	private boolean _ALLOW_ENCODED_SLASH = false;

	private boolean _ALLOW_ENCODED_SLASH_set = false;

	// Starts true, so getDECODE_URL reports true before any call, yet applyTo sends nothing until
	// setDECODE_URL is called; even setDECODE_URL(true) changes what is sent, because the value
	// becomes explicit.
	private boolean _DECODE_URL = true;

	private boolean _DECODE_URL_set = false;

	private boolean _ALLOW_UNKNOWN_PROTOCOLS = false;

	private boolean _ALLOW_UNKNOWN_PROTOCOLS_set = false;

	private boolean _ALLOW_UNESCAPED_CHARACTERS_IN_URL = false;
	
	private boolean _ALLOW_UNESCAPED_CHARACTERS_IN_URL_set = false;

	private boolean _REQUIRE_HOST_HTTP11 = false;

	private boolean _REQUIRE_HOST_HTTP11_set = false;

	// Starts true like _DECODE_URL, so the getter's initial answer does not mean the option will
	// be forwarded.
	private boolean _ALWAYS_SET_KEEP_ALIVE = true;

	private boolean _ALWAYS_SET_KEEP_ALIVE_set = false;

	// Also starts true; it is forwarded only after setALWAYS_SET_DATE is called.
	private boolean _ALWAYS_SET_DATE = true;

	private boolean _ALWAYS_SET_DATE_set = false;

	private boolean _ALLOW_EQUALS_IN_COOKIE_VALUE = false;
	
	private boolean _ALLOW_EQUALS_IN_COOKIE_VALUE_set = false;

	private boolean _ENABLE_RFC6265_COOKIE_VALIDATION = false;

	private boolean _ENABLE_RFC6265_COOKIE_VALIDATION_set = false;

	private boolean _RECORD_REQUEST_START_TIME = false;
	
	private boolean _RECORD_REQUEST_START_TIME_set = false;

	private boolean _ENABLE_STATISTICS = false;
	
	private boolean _ENABLE_STATISTICS_set = false;

	private boolean _BUFFER_PIPELINED_DATA = false;

	private boolean _BUFFER_PIPELINED_DATA_set = false;

	private boolean _SSL_USER_CIPHER_SUITES_ORDER = false;

	private boolean _SSL_USER_CIPHER_SUITES_ORDER_set = false;

	// Uses the same -1 sentinel as the other numeric fields, even though it sits among the HTTP/2
	// boolean fields.
	public int HTTP2_SETTINGS_HEADER_TABLE_SIZE = -1;

	private boolean _HTTP2_SETTINGS_ENABLE_PUSH = false;

	private boolean _HTTP2_SETTINGS_ENABLE_PUSH_set = false;

	public int HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS = -1;

	public int HTTP2_SETTINGS_INITIAL_WINDOW_SIZE = -1;

	public int HTTP2_SETTINGS_MAX_FRAME_SIZE = -1;

	public int HTTP2_PADDING_SIZE = -1;

	public int HTTP2_HUFFMAN_CACHE_SIZE = -1;

	// Null means not chosen; any non-null string is passed to the builder as given.
	public String URL_CHARSET = null;

	// Returns the stored value whether or not it was set explicitly, so it cannot tell a caller
	// whether applyTo will send the option.
	public boolean getENABLE_HTTP2() {
		return _ENABLE_HTTP2;
	}

	// Raising the flag here, even when the value equals the initial one, is what makes applyTo
	// forward the option; every boolean setter below follows the same pattern.
	public void setENABLE_HTTP2(boolean value) {
		_ENABLE_HTTP2 = value;
		_ENABLE_HTTP2_set = true;
	}

	public boolean getALLOW_ENCODED_SLASH() {
		return _ALLOW_ENCODED_SLASH;
	}

	public void setALLOW_ENCODED_SLASH(boolean value) {
		_ALLOW_ENCODED_SLASH = value;
		_ALLOW_ENCODED_SLASH_set = true;
	}

	public boolean getDECODE_URL() {
		return _DECODE_URL;
	}

	public void setDECODE_URL(boolean value) {
		_DECODE_URL = value;
		_DECODE_URL_set = true;
	}

	public boolean getALLOW_UNKNOWN_PROTOCOLS() {
		return _ALLOW_UNKNOWN_PROTOCOLS;
	}

	public void setALLOW_UNKNOWN_PROTOCOLS(boolean value) {
		_ALLOW_UNKNOWN_PROTOCOLS = value;
		_ALLOW_UNKNOWN_PROTOCOLS_set = true;
	}

	public boolean getALLOW_UNESCAPED_CHARACTERS_IN_URL() {
		return _ALLOW_UNESCAPED_CHARACTERS_IN_URL;
	}

	public void setALLOW_UNESCAPED_CHARACTERS_IN_URL(boolean value) {
		_ALLOW_UNESCAPED_CHARACTERS_IN_URL = value;
		_ALLOW_UNESCAPED_CHARACTERS_IN_URL_set = true;
	}

	public boolean getREQUIRE_HOST_HTTP11() {
		return _REQUIRE_HOST_HTTP11;
	}

	public void setREQUIRE_HOST_HTTP11(boolean value) {
		_REQUIRE_HOST_HTTP11 = value;
		_REQUIRE_HOST_HTTP11_set = true;
	}

	public boolean getALWAYS_SET_KEEP_ALIVE() {
		return _ALWAYS_SET_KEEP_ALIVE;
	}

	public void setALWAYS_SET_KEEP_ALIVE(boolean value) {
		_ALWAYS_SET_KEEP_ALIVE = value;
		_ALWAYS_SET_KEEP_ALIVE_set = true;
	}

	public boolean getALWAYS_SET_DATE() {
		return _ALWAYS_SET_DATE;
	}

	public void setALWAYS_SET_DATE(boolean value) {
		_ALWAYS_SET_DATE = value;
		_ALWAYS_SET_DATE_set = true;
	}

	public boolean getALLOW_EQUALS_IN_COOKIE_VALUE() {
		return _ALLOW_EQUALS_IN_COOKIE_VALUE;
	}

	public void setALLOW_EQUALS_IN_COOKIE_VALUE(boolean value) {
		_ALLOW_EQUALS_IN_COOKIE_VALUE = value;
		_ALLOW_EQUALS_IN_COOKIE_VALUE_set = true;
	}
	
	public boolean getENABLE_RFC6265_COOKIE_VALIDATION() {
		return _ENABLE_RFC6265_COOKIE_VALIDATION;
	}

	public void setENABLE_RFC6265_COOKIE_VALIDATION(boolean value) {
		_ENABLE_RFC6265_COOKIE_VALIDATION = value;
		_ENABLE_RFC6265_COOKIE_VALIDATION_set = true;
	}

	public boolean getRECORD_REQUEST_START_TIME() {
		return _RECORD_REQUEST_START_TIME;
	}

	public void setRECORD_REQUEST_START_TIME(boolean value) {
		_RECORD_REQUEST_START_TIME = value;
		_RECORD_REQUEST_START_TIME_set = true;
	}

	public boolean getENABLE_STATISTICS() {
		return _ENABLE_STATISTICS;
	}

	public void setENABLE_STATISTICS(boolean value) {
		_ENABLE_STATISTICS = value;
		_ENABLE_STATISTICS_set = true;
	}

	public boolean getBUFFER_PIPELINED_DATA() {
		return _BUFFER_PIPELINED_DATA;
	}

	public void setBUFFER_PIPELINED_DATA(boolean value) {
		_BUFFER_PIPELINED_DATA = value;
		_BUFFER_PIPELINED_DATA_set = true;
	}

	public boolean getSSL_USER_CIPHER_SUITES_ORDER() {
		return _SSL_USER_CIPHER_SUITES_ORDER;
	}

	public void setSSL_USER_CIPHER_SUITES_ORDER(boolean value) {
		_SSL_USER_CIPHER_SUITES_ORDER = value;
		_SSL_USER_CIPHER_SUITES_ORDER_set = true;
	}

	public boolean getHTTP2_SETTINGS_ENABLE_PUSH() {
		return _HTTP2_SETTINGS_ENABLE_PUSH;
	}

	public void setHTTP2_SETTINGS_ENABLE_PUSH(boolean value) {
		_HTTP2_SETTINGS_ENABLE_PUSH = value;
		_HTTP2_SETTINGS_ENABLE_PUSH_set = true;
	}

	// Each check is independent: an option is forwarded only when its numeric field is not -1, its
	// _set flag is true, or, for URL_CHARSET, the string is non-null. Example: with MAX_HEADERS =
	// 200 and only setENABLE_HTTP2(false) called, the builder gets exactly two options,
	// MAX_HEADERS 200 and ENABLE_HTTP2 false. No value is checked for range here.
	@BA.Hide
	public void applyTo(Undertow.Builder builder) {
		if (MAX_HEADER_SIZE != -1) {
			builder.setServerOption(UndertowOptions.MAX_HEADER_SIZE, MAX_HEADER_SIZE);
		}
		if (MAX_PARAMETERS != -1) {
			builder.setServerOption(UndertowOptions.MAX_PARAMETERS, MAX_PARAMETERS);
		}
		if (MAX_HEADERS != -1) {
			builder.setServerOption(UndertowOptions.MAX_HEADERS, MAX_HEADERS);
		}
		if (MAX_COOKIES != -1) {
			builder.setServerOption(UndertowOptions.MAX_COOKIES, MAX_COOKIES);
		}
		if (MAX_BUFFERED_REQUEST_SIZE != -1) {
			builder.setServerOption(UndertowOptions.MAX_BUFFERED_REQUEST_SIZE, MAX_BUFFERED_REQUEST_SIZE);
		}
		if (MAX_CACHED_HEADER_SIZE != -1) {
			builder.setServerOption(UndertowOptions.MAX_CACHED_HEADER_SIZE, MAX_CACHED_HEADER_SIZE);
		}
		if (HTTP_HEADERS_CACHE_SIZE != -1) {
			builder.setServerOption(UndertowOptions.HTTP_HEADERS_CACHE_SIZE, HTTP_HEADERS_CACHE_SIZE);
		}
		if (MAX_CONCURRENT_REQUESTS_PER_CONNECTION != -1) {
			builder.setServerOption(UndertowOptions.MAX_CONCURRENT_REQUESTS_PER_CONNECTION, 
					MAX_CONCURRENT_REQUESTS_PER_CONNECTION);
		}
		if (MAX_QUEUED_READ_BUFFERS != -1) {
			builder.setServerOption(UndertowOptions.MAX_QUEUED_READ_BUFFERS, MAX_QUEUED_READ_BUFFERS);
		}
		if (MAX_AJP_PACKET_SIZE != -1) {
			builder.setServerOption(UndertowOptions.MAX_AJP_PACKET_SIZE, MAX_AJP_PACKET_SIZE);
		}
		if (IDLE_TIMEOUT != -1) {
			builder.setServerOption(UndertowOptions.IDLE_TIMEOUT, IDLE_TIMEOUT);
		}
		if (REQUEST_PARSE_TIMEOUT != -1) {
			builder.setServerOption(UndertowOptions.REQUEST_PARSE_TIMEOUT, REQUEST_PARSE_TIMEOUT);
		}
		if (NO_REQUEST_TIMEOUT != -1) {
			builder.setServerOption(UndertowOptions.NO_REQUEST_TIMEOUT, NO_REQUEST_TIMEOUT);
		}
		if (SHUTDOWN_TIMEOUT != -1) {
			builder.setServerOption(UndertowOptions.SHUTDOWN_TIMEOUT, SHUTDOWN_TIMEOUT);
		}
		// Both entity-size limits are longs; the sentinel test is the same as for the ints above.
		if (MAX_ENTITY_SIZE != -1) {
			builder.setServerOption(UndertowOptions.MAX_ENTITY_SIZE, MAX_ENTITY_SIZE);
		}
		if (MULTIPART_MAX_ENTITY_SIZE != -1) {
			builder.setServerOption(UndertowOptions.MULTIPART_MAX_ENTITY_SIZE, MULTIPART_MAX_ENTITY_SIZE);
		}
		// From here on, boolean options are gated on their _set flags, not their values, so an
		// explicitly set false is still sent.
		if (_ENABLE_HTTP2_set) {
			builder.setServerOption(UndertowOptions.ENABLE_HTTP2, _ENABLE_HTTP2);
		}
		if (_ALLOW_ENCODED_SLASH_set) {
			builder.setServerOption(UndertowOptions.ALLOW_ENCODED_SLASH, _ALLOW_ENCODED_SLASH);
		}
		if (_DECODE_URL_set) {
			builder.setServerOption(UndertowOptions.DECODE_URL, _DECODE_URL);
		}
		if (_ALLOW_UNKNOWN_PROTOCOLS_set) {
			builder.setServerOption(UndertowOptions.ALLOW_UNKNOWN_PROTOCOLS, _ALLOW_UNKNOWN_PROTOCOLS);
		}
		if (_ALLOW_UNESCAPED_CHARACTERS_IN_URL_set) {
			builder.setServerOption(UndertowOptions.ALLOW_UNESCAPED_CHARACTERS_IN_URL, 
					_ALLOW_UNESCAPED_CHARACTERS_IN_URL);
		}
		if (_REQUIRE_HOST_HTTP11_set) {
			builder.setServerOption(UndertowOptions.REQUIRE_HOST_HTTP11, _REQUIRE_HOST_HTTP11);
		}
		if (_ALWAYS_SET_KEEP_ALIVE_set) {
			builder.setServerOption(UndertowOptions.ALWAYS_SET_KEEP_ALIVE, _ALWAYS_SET_KEEP_ALIVE);
		}
		if (_ALWAYS_SET_DATE_set) {
			builder.setServerOption(UndertowOptions.ALWAYS_SET_DATE, _ALWAYS_SET_DATE);
		}
		if (_ALLOW_EQUALS_IN_COOKIE_VALUE_set) {
			builder.setServerOption(UndertowOptions.ALLOW_EQUALS_IN_COOKIE_VALUE, _ALLOW_EQUALS_IN_COOKIE_VALUE);
		}
		if (_ENABLE_RFC6265_COOKIE_VALIDATION_set) {
			builder.setServerOption(UndertowOptions.ENABLE_RFC6265_COOKIE_VALIDATION, _ENABLE_RFC6265_COOKIE_VALIDATION);
		}
		if (_RECORD_REQUEST_START_TIME_set) {
			builder.setServerOption(UndertowOptions.RECORD_REQUEST_START_TIME, _RECORD_REQUEST_START_TIME);
		}
		if (_ENABLE_STATISTICS_set) {
			builder.setServerOption(UndertowOptions.ENABLE_STATISTICS, _ENABLE_STATISTICS);
		}
		if (_BUFFER_PIPELINED_DATA_set) {
			builder.setServerOption(UndertowOptions.BUFFER_PIPELINED_DATA, _BUFFER_PIPELINED_DATA);
		}
		if (_SSL_USER_CIPHER_SUITES_ORDER_set) {
			builder.setServerOption(UndertowOptions.SSL_USER_CIPHER_SUITES_ORDER, _SSL_USER_CIPHER_SUITES_ORDER);
		}
		if (_HTTP2_SETTINGS_ENABLE_PUSH_set) {
			builder.setServerOption(UndertowOptions.HTTP2_SETTINGS_ENABLE_PUSH, _HTTP2_SETTINGS_ENABLE_PUSH);
		}
		// The HTTP/2 numeric settings go back to the -1 sentinel test.
		if (HTTP2_SETTINGS_HEADER_TABLE_SIZE != -1) {
			builder.setServerOption(UndertowOptions.HTTP2_SETTINGS_HEADER_TABLE_SIZE, HTTP2_SETTINGS_HEADER_TABLE_SIZE);
		}
		if (HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS != -1) {
			builder.setServerOption(UndertowOptions.HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS, 
					HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS);
		}
		if (HTTP2_SETTINGS_INITIAL_WINDOW_SIZE != -1) {
			builder.setServerOption(UndertowOptions.HTTP2_SETTINGS_INITIAL_WINDOW_SIZE, HTTP2_SETTINGS_INITIAL_WINDOW_SIZE);
		}
		if (HTTP2_SETTINGS_MAX_FRAME_SIZE != -1) {
			builder.setServerOption(UndertowOptions.HTTP2_SETTINGS_MAX_FRAME_SIZE, HTTP2_SETTINGS_MAX_FRAME_SIZE);
		}
		if (HTTP2_PADDING_SIZE != -1) {
			builder.setServerOption(UndertowOptions.HTTP2_PADDING_SIZE, HTTP2_PADDING_SIZE);
		}
		if (HTTP2_HUFFMAN_CACHE_SIZE != -1) {
			builder.setServerOption(UndertowOptions.HTTP2_HUFFMAN_CACHE_SIZE, HTTP2_HUFFMAN_CACHE_SIZE);
		}
		// Passed as the raw string; this class never checks whether it names a valid charset.
		if (URL_CHARSET != null) {
			builder.setServerOption(UndertowOptions.URL_CHARSET, URL_CHARSET);
		}
	}
	
}
