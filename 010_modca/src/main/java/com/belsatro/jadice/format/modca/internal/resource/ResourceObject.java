/*
 * Pairs a parsed structure with the request that located it; the structure may be null when
 * nothing was found, while a null request is rejected at construction.
 */
package com.belsatro.jadice.format.modca.internal.resource;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class ResourceObject {

  private final ModcaStruct resource;
  private final ResourceRequest request;

  public ResourceObject(ModcaStruct resourceData, ResourceRequest resourceRequest) {
    this.resource = resourceData;
    if (resourceRequest == null) { throw new IllegalArgumentException("request == null not allowed"); }
    this.request = resourceRequest;
  }

  public ModcaStruct getResource() {
    return resource;
  }

  public ResourceRequest getRequest() {
    return request;
  }

}
