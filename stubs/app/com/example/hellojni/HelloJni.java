/*
 * Stand-in for the scale maker's native body-composition library (libmelvalio, reached through
 * com.example.hellojni.HelloJni), which can't be had. It computes each value in Java from
 * published formulas.
 */
package com.example.hellojni;

import java.util.Locale;

public class HelloJni {

    /**
     * sex: 0 male, 1 female; height in cm; weight in kg; dz the measured impedance in ohms.
     * Answers "BMI,fat,water,muscle,bone,visceral,bodyAge,BMR": fat, water, muscle and visceral fat
     * as fractions of the weight, bone in tenths of a kilogram, body age and BMR as whole numbers.
     */
    public String getHealth(int sex, int age, int height, float weight, int dz) {
        int male = sex == 0 ? 1 : 0;
        double metros = height / 100.0;
        double bmi = weight / (metros * metros);
        double indice = height * height / (double) dz;
        // Deurenberg et al. 1991: fat-free mass from impedance, height, weight, age and sex.
        double libreDeGrasa = 0.340 * indice + 15.34 * metros + 0.273 * weight - 0.127 * age
                + 4.56 * male - 12.44;
        double grasa = 1 - libreDeGrasa / weight;
        // Pace and Rathbun 1945: water is 73% of the fat-free mass.
        double agua = 0.73 * libreDeGrasa / weight;
        // Janssen et al. 2000: skeletal muscle mass from impedance.
        double musculo = (0.401 * indice + 3.825 * male - 0.071 * age + 5.102) / weight;
        // Reference man (ICRP 23): bone mineral is about 5% of the fat-free mass.
        double huesos = 0.05 * libreDeGrasa * 10;
        // Wajchenberg 2000: visceral fat is about 15% of body fat in men and 6.5% in women.
        double visceral = grasa * (male == 1 ? 0.15 : 0.065);
        // Body age moves one year for every two points of fat above or below the middle of the
        // healthy range (15% for men, 25% for women).
        long edadCorporal = Math.round(age + (grasa * 100 - (male == 1 ? 15 : 25)) / 2);
        // Mifflin-St Jeor 1990.
        long metabolismo = Math.round(10 * weight + 6.25 * height - 5 * age + (male == 1 ? 5 : -161));
        return String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%d,%d",
                bmi, grasa, agua, musculo, huesos, visceral, edadCorporal, metabolismo);
    }
}
