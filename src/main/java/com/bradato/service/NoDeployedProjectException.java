package com.bradato.service;

/**
 * The current project has no node in ZooKeeper: it was not deployed.
 */
public class NoDeployedProjectException extends Exception {
  private static final long serialVersionUID = 5083265137442610861L;

  public NoDeployedProjectException(String message) {
    super(message);
  }
}
