/*
 * Stand-in for the SIP library's contacts helper (com.alnedex.utils.contacts.ContactsWrapper),
 * which is not served. The tree only names the type (an unused field in call/TextSearchUtil).
 */
package com.alnedex.utils.contacts;

public abstract class ContactsWrapper {
}
