/*
 * Holds a token type and an access token as public strings.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

public class Authenticated {
	public Authenticated() {
	}
	public String token_type , access_token;
}
