/*
 * Declares one top-level compile-time Int constant, inlined wherever it is referenced.
 */
package gov.syrotor.cspro.signature

const val REQUEST_WRITE_EXTERNAL_STORAGE = 421
