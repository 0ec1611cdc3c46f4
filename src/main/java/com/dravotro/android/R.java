package com.dravotro.android;

public final class R {

    public static final class attr {

        public static final int dravoTro_animationDuration = 2130772375;
        public static final int dravoTro_gravity = 2130772374;
        public static final int dravoTro_scalePivot = 2130772379;
        public static final int dravoTro_selectedScale = 2130772378;
        public static final int dravoTro_spacing = 2130772377;
        public static final int dravoTro_unselectedAlpha = 2130772376;
    }

    public static final class id {

        public static final int bottom = 2131623981;
        public static final int center = 2131623982;
        public static final int top = 2131623990;
    }

    public static final class styleable {

        public static final int DravoTro[] = {2130772374, 2130772375, 2130772376, 2130772377, 2130772378, 2130772379};

        public static final int DravoTro_dravoTro_animationDuration = 1;
        public static final int DravoTro_dravoTro_gravity = 0;
        public static final int DravoTro_dravoTro_scalePivot = 5;
        public static final int DravoTro_dravoTro_selectedScale = 4;
        public static final int DravoTro_dravoTro_spacing = 3;
        public static final int DravoTro_dravoTro_unselectedAlpha = 2;
    }
}
