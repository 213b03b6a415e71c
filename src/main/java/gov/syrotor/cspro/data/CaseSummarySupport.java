/*
 * Declares an empty public class that has no fields, methods or state.
 */
package gov.syrotor.cspro.data;

public class CaseSummarySupport {

}
