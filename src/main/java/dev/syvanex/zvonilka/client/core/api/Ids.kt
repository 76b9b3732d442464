/*
 * Plain string aliases for message and user ids, not distinct types.
 */
package dev.syvanex.zvonilka.client.core.api

typealias MessageId = String
typealias UserId = String
