/*
 * Supplies an Apache HttpClient request whose method is PATCH and that can carry an entity body.
 * URI.create rejects a malformed url with IllegalArgumentException.
 */
package com.dordavia.sling.api;

import java.net.URI;

import org.apache.http.annotation.NotThreadSafe;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

@NotThreadSafe
public class PatchRequest extends HttpEntityEnclosingRequestBase {
  public PatchRequest(final String url) {
    super();
    setURI(URI.create(url));
  }

  @Override
  public String getMethod() {
    return "PATCH";
  }
}
