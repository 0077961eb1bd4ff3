/*
 * Holder for four port numbers: director, transporter1 and the start and end of range1. All are
 * Integer, so each is null when unset, and unboxing such a value into an int throws a
 * NullPointerException.
 */
package com.company.product.installer.services.config.dto;

public class Ports {
  private Integer director;

  private Integer transporter1;

  private Integer range1Start;

  private Integer range1End;

  public Integer getRange1Start() {
    return range1Start;
  }

  public void setRange1Start(Integer range1Start) {
    this.range1Start = range1Start;
  }

  public Integer getRange1End() {
    return range1End;
  }

  public void setRange1End(Integer range1End) {
    this.range1End = range1End;
  }

  public Integer getDirector() {
    return director;
  }

  public void setDirector(Integer director) {
    this.director = director;
  }

  public Integer getTransporter1() {
    return transporter1;
  }

  public void setTransporter1(Integer transporter1) {
    this.transporter1 = transporter1;
  }

  @Override
  public String toString() {
    // Values are printed as they are, and unset ones show as "null".
    return "Ports{\n" +
        "director=" + director +
        ",\n transporter1=" + transporter1 +
        ",\n range1Start=" + range1Start +
        ",\n range1End=" + range1End +
        '}';
  }
}
