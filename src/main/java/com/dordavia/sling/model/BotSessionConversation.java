package com.dordavia.sling.model;

import java.io.Serializable;

/**
 * The conversation of a bot session, sent as "botSession" in a BotSession.
 */
public class BotSessionConversation implements Serializable {
}
