/*
 * Fixed set of three device categories: phone, tablet and desktop.
 */
package de.beltevia.media

enum class DeviceKind { PHONE, TABLET, DESKTOP }
