package dev.syvanex.zvonilka.client.core.api

/** Delivery status of an outgoing message; incoming rows are [RECEIVED]. */
public enum class MessageStatus { PENDING, SENT, DELIVERED, READ, FAILED, RECEIVED }
