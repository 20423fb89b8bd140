// Stand-in for the Facebook SDK (see FacebookSdk): the answer of a GraphRequest; the callers read
// only the JSON object handed beside it.
package com.facebook;

public class GraphResponse {
}
