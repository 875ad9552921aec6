/*
 * Wraps a raw server reply so callers get the body stream, a flag saying whether a body arrived,
 * and the checksum header, without parsing the content. The connection overload maps 200 to a
 * readable stream and 204 to no content. It turns 404 into FileNotFoundException and any other
 * code into IOException, releasing the connection before each throw. The stream overload just
 * adopts the given stream.
 */
package com.privavik.pulse2.client.updatesite;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.eclipse.maynstall.client.core.IMaynstallResponse;

/**
 * A response that does not interpret the content from the wire.
 */
public class PulseBinaryResponse implements IMaynstallResponse {

  private InputStream in;
  private boolean hasContent;
  private String checksum;

  @Override
  public void fromWire( final IHttpConnectionResponse response )
    throws IOException
  {
    int responseCode = response.getResponseCode();
    switch( responseCode ) {
      case HttpURLConnection.HTTP_OK:
        hasContent = true;
        in = new FilterInputStream( response.getInputStream() ) {
          @Override
          public void close() throws IOException {
            super.close();
            response.cleanup();
          }
        };
        checksum = response.getHeaderField( "pulse-checksum" );
      break;
      case HttpURLConnection.HTTP_NO_CONTENT:
        hasContent = false;
        checksum = null;
        in = null;
        // No stream is handed out here whose close could trigger cleanup later, so the connection
        // is released at once.
        response.cleanup();
      break;
      case HttpURLConnection.HTTP_NOT_FOUND:
        response.cleanup();
        throw new FileNotFoundException( "File not found on server: " + response.getResponseMessage() );
      default:
        response.cleanup();
        throw new IOException( "Error from HTTP server [" + response.getResponseCode() + " - " + response.getResponseMessage() + "]" );
    }
  }

  public InputStream getInputStream() {
    return in;
  }

  @Override
  public boolean isError() {
    // Failures are never reported through this flag; they surface as exceptions thrown from
    // fromWire.
    return false;
  }

  public boolean hasContent() {
    return hasContent;
  }

  public String getChecksum() {
    return checksum;
  }

  @Override
  public void fromWire( InputStream in ) throws IOException {
    this.in = in;
    hasContent = true;
    // A bare stream carries no header, so a fixed marker string is stored instead of null, and
    // hasContent is always true on this path.
    checksum = "notavailable";
  }
}
