/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.obvifen.ybroadcast

abstract class BaseSendMsg {
}
