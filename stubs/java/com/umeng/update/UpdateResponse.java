/*
 * Stand-in for the update SDK's UpdateResponse (com.umeng.update): the description of a newer
 * version. The stand-in never offers one, so it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
