package org.egret.egretnativeandroid;

class d {

    static void a() {
    }
}
