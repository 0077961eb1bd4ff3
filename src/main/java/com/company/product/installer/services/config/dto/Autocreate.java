/*
 * Plain holder for a repo flag and a repo path; the flag is a Boolean, so it is null when unset,
 * and code that unboxes it must allow for that.
 */
package com.company.product.installer.services.config.dto;

public class Autocreate {
  private Boolean repo;

  private String repoPath;

  public Boolean getRepo() {
    return repo;
  }

  public void setRepo(Boolean repo) {
    this.repo = repo;
  }

  public String getRepoPath() {
    return repoPath;
  }

  public void setRepoPath(String repoPath) {
    this.repoPath = repoPath;
  }

  @Override
  public String toString() {
    return "Autocreate{\n" +
        "repo=" + repo +
        ",\n repoPath='" + repoPath + '\'' +
        '}';
  }
}
