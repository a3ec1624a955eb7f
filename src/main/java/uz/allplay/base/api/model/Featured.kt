/*
 * A serializable type with no members, so it carries no data.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class Featured : Serializable
