/*
 * VolleyError for the no-network case; HandleVolleyError passes its message on as-is.
 */
package com.pelvafen.volley;

import com.android.volley.VolleyError;

public class ConnectNoOpenError extends VolleyError {

	private static final long serialVersionUID = 1L;

	public ConnectNoOpenError(String exceptionMessage) {
		super(exceptionMessage);
	}


}
