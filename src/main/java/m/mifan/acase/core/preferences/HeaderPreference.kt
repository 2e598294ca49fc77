/*
 * Title-only preference with an empty key, which the adapter renders as a header row.
 */
package m.mifan.acase.core.preferences

class HeaderPreference(title: String) : Preference(title, "") {

}
