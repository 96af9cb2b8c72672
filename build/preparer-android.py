#!/usr/bin/env python3
"""Prépare les bibliothèques Android (AAR) pour la construction Maven.

Maven copie les AAR dans target/aar/{main,test} ; ce script :
1. dépaquette leurs classes (classes.jar, libs/*.jar) dans target/classes ou target/test-classes ;
2. lie les ressources de l'application et des AAR avec l'aapt de Debian, contre le framework-res.apk
   de Debian (les ressources des AAR sont d'abord rendues lisibles par aapt 1) ;
3. écrit la classe R de l'application et celle de chaque bibliothèque (avec les identifiants finaux) ;
4. écrit la configuration que Robolectric lit (com/android/tools/test_config.properties).
"""
import os
import re
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CIBLE = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PAQUET = "fr.selnonex.verifstores"


def depaqueter_classes(aar, zip_aar, sortie):
    for nom in zip_aar.namelist():
        if nom == "classes.jar" or (nom.startswith("libs/") and nom.endswith(".jar")):
            with zipfile.ZipFile(zip_aar.open(nom)) as jar:
                for entree in jar.infolist():
                    if entree.is_dir() or entree.filename.startswith("META-INF/") and entree.filename.endswith((".SF", ".RSA", ".DSA")):
                        continue
                    if entree.filename == "module-info.class":
                        continue
                    jar.extract(entree, sortie)


def rendre_lisible(texte):
    """aapt 1 ne connaît ni <id name/> ni android:lStar (API 31)."""
    texte = re.sub(r"<id name=", '<item type="id" name=', texte)
    texte = re.sub(r'<item name="android:lStar">[^<]*</item>', "", texte)
    texte = re.sub(r'<attr name="android:lStar"\s*/>', "", texte)
    return re.sub(r'\s*android:lStar="[^"]*"', "", texte)


def depaqueter_ressources(nom, zip_aar):
    dossier = os.path.join(CIBLE, "aar-res", nom)
    fichiers = [n for n in zip_aar.namelist() if n.startswith("res/") and not n.endswith("/")]
    for n in fichiers:
        chemin = os.path.join(dossier, n)
        os.makedirs(os.path.dirname(chemin), exist_ok=True)
        donnees = zip_aar.read(n)
        if n.endswith(".xml"):
            donnees = rendre_lisible(donnees.decode("utf-8")).encode("utf-8")
        with open(chemin, "wb") as f:
            f.write(donnees)
    return os.path.join(dossier, "res") if fichiers else None


def main():
    ressources, symboles = [], {}
    for portee, sortie in (("main", "classes"), ("test", "test-classes")):
        dossier = os.path.join(CIBLE, "aar", portee)
        for fichier in sorted(os.listdir(dossier)) if os.path.isdir(dossier) else []:
            nom = fichier[:-4]
            with zipfile.ZipFile(os.path.join(dossier, fichier)) as z:
                marque = os.path.join(CIBLE, "aar-fait", nom)
                if not os.path.exists(marque):
                    depaqueter_classes(nom, z, os.path.join(CIBLE, sortie))
                    os.makedirs(os.path.dirname(marque), exist_ok=True)
                    open(marque, "w").close()
                res = depaqueter_ressources(nom, z)
                if res:
                    ressources.append(res)
                noms = z.namelist()
                if "R.txt" in noms and "AndroidManifest.xml" in noms:
                    manifeste = z.read("AndroidManifest.xml").decode("utf-8")
                    paquet = re.search(r'package="([^"]+)"', manifeste).group(1)
                    lignes = z.read("R.txt").decode("utf-8").splitlines()
                    symboles.setdefault(paquet, set()).update(l for l in lignes if l.strip())

    genere = os.path.join(CIBLE, "generated-sources", "r")
    os.makedirs(genere, exist_ok=True)
    apk = os.path.join(CIBLE, "ressources.ap_")
    commande = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"),
                "-S", os.path.join(BASE, "src/main/res")]
    for r in ressources:
        commande += ["-S", r]
    commande += ["-I", FRAMEWORK, "-J", genere, "-F", apk, "--output-text-symbols", CIBLE]
    subprocess.run(commande, check=True)

    # Identifiants finaux : « int type nom valeur » ou « int[] styleable nom { … } ».
    finaux = {}
    with open(os.path.join(CIBLE, "R.txt"), encoding="utf-8") as f:
        for ligne in f:
            morceaux = ligne.split(" ", 3)
            if len(morceaux) == 4:
                finaux[(morceaux[1], morceaux[2])] = (morceaux[0], morceaux[3].strip())
    for paquet, lignes in symboles.items():
        if paquet == PAQUET:
            continue
        classes = {}
        for ligne in lignes:
            morceaux = ligne.split(" ", 3)
            cle = (morceaux[1], morceaux[2]) if len(morceaux) == 4 else None
            if cle in finaux:
                type_java, valeur = finaux[cle]
                classes.setdefault(cle[0], []).append(
                    f"    public static final {type_java} {cle[1]} = {valeur};")
        chemin = os.path.join(genere, *paquet.split("."), "R.java")
        os.makedirs(os.path.dirname(chemin), exist_ok=True)
        with open(chemin, "w", encoding="utf-8") as f:
            f.write(f"package {paquet};\n\npublic final class R {{\n")
            for type_r, champs in sorted(classes.items()):
                f.write(f"  public static final class {type_r} {{\n" + "\n".join(sorted(champs)) + "\n  }\n")
            f.write("}\n")

    configuration = os.path.join(CIBLE, "test-classes", "com", "android", "tools")
    os.makedirs(configuration, exist_ok=True)
    actifs = os.path.join(CIBLE, "assets")
    os.makedirs(actifs, exist_ok=True)
    with open(os.path.join(configuration, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={apk}\n"
                f"android_merged_manifest={os.path.join(BASE, 'src/main/AndroidManifest.xml')}\n"
                f"android_merged_assets={actifs}\n"
                f"android_custom_package={PAQUET}\n")


if __name__ == "__main__":
    sys.exit(main())
