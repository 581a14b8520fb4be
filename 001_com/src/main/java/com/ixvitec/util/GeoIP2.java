/*
 * Looks up the caller's country code from a JSON web service over HTTPS, and falls back to "CA"
 * when the lookup fails. getCountryCode sends one GET request with basic credentials attached
 * through a client context, then reads country.iso_code from a 200 response. main loads
 * configuration and logging first, then prints the result.
 */
package com.ixvitec.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class GeoIP2 {
	private static Logger	logger	= Log.getLogger();

	public static String getCountryCode () {
		try {
			HttpGet httpget = new HttpGet("https://geoip.maxmind.com/geoip/v2.1/country/me");

			// The same account values are sent both as plain request headers and through the
			// credentials provider below.
			httpget.addHeader("username", "YOUR_ACCOUNT_ID");
			httpget.addHeader("password", "YOUR_LICENSE_KEY");

			// Try-with-resources closes the client and the response even when the method returns
			// early with the code.
			try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// ANY_HOST and ANY_PORT offer these credentials to whichever host challenges for them.
			credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials("YOUR_ACCOUNT_ID", "YOUR_LICENSE_KEY"));
			HttpClientContext context = HttpClientContext.create();
			context.setCredentialsProvider(credsProvider);

			try (CloseableHttpResponse response = httpClient.execute(httpget, context)) {

			HttpEntity resEntity = response.getEntity();

			int code = response.getStatusLine().getStatusCode();

			// Any other status skips parsing and falls through to the "CA" default.
			if (code == HttpStatus.SC_OK) {
				String resultJson = IOUtils.toString(new InputStreamReader(resEntity.getContent()));

				JsonParser parser = new JsonParser();

				JsonObject rootObj = parser.parse(resultJson).getAsJsonObject();

				JsonObject country = rootObj.getAsJsonObject("country");

				// A missing country object or iso_code field also ends in the default.
				if (country != null) {
					JsonPrimitive iso_code = country.getAsJsonPrimitive("iso_code");

					if (iso_code != null) {
						String isoString = iso_code.getAsString();
						logger.debug("GeoIP2 returned the country iso_code: " + isoString);
						return isoString;
					}
				}
			}
			}
			}

		} catch (IOException e) {
			logger.error(e);
		}

		logger.debug("There was a problem calling GeoIP2.  Returning our default value: CA");

		return "CA";
	}

	public static void main (String[] args) {
		// Configuration and logging are set up before the lookup so that its debug output goes to
		// the configured log.
		Config.load(ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties");
		Config.initLog(null);

		String countryCode = GeoIP2.getCountryCode();
		logger.debug(countryCode);
	}
}
