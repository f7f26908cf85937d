/*
 * Input tag preset to type button, with an empty value by default.
 */
package com.lemon.uiformer;

public class Button extends InputTag {
  public Button() {
    this("");
  }

  public Button(String sValue) {
    super(sValue);
    setType("button");

    //自动生成的 name 的前缀
    sNamePrefix = "btn";
  }

}
