# Does what the Android build does before javac: unpacks the AARs (classes into target/classes),
# links their resources with the app's through Debian's aapt (R for every package), generates the
# view binding classes from the layouts and tells Robolectric where the linked resources are.
import glob, os, re, subprocess, zipfile
import xml.etree.ElementTree as ET

ALVO, GERADOS = 'target', 'target/gerados'
ANDROID = '{http://schemas.android.com/apk/res/android}'
recursos, pacotes = ['-S', 'src/main/res'], []
for aar in sorted(glob.glob(ALVO + '/aar/*.aar')):
    pasta = aar[:-4]
    if not os.path.isdir(pasta):
        zipfile.ZipFile(aar).extractall(pasta)
        if os.path.exists(pasta + '/classes.jar'):
            zipfile.ZipFile(pasta + '/classes.jar').extractall(ALVO + '/classes')
        for valores in glob.glob(pasta + '/res/values*/*.xml'):
            texto = open(valores, encoding='utf-8').read()
            texto = re.sub(r'<id name="([^"]*)"/>', r'<item type="id" name="\1"/>', texto)
            texto = texto.replace('<attr name="android:lStar"/>', '')
            open(valores, 'w', encoding='utf-8').write(texto)
    if glob.glob(pasta + '/res/*'):
        recursos += ['-S', pasta + '/res']
        pacotes.append(ET.parse(pasta + '/AndroidManifest.xml').getroot().get('package'))

os.makedirs(GERADOS, exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', *recursos,
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', GERADOS, '-F', ALVO + '/recursos.apk',
                '--extra-packages', ':'.join(pacotes)], check=True)

# androidx.core reads the lStar attribute under the framework's name, which API 29 does not have.
r = GERADOS + '/androidx/core/R.java'
texto = open(r).read()
if 'ColorStateListItem_android_lStar' not in texto:
    valor = re.search(r'int ColorStateListItem_lStar\s*=\s*(\d+);', texto).group(1)
    texto = texto.replace('public static final int ColorStateListItem_lStar',
                          'public static final int ColorStateListItem_android_lStar=%s;\n        public static final int ColorStateListItem_lStar' % valor)
    open(r, 'w').write(texto)

def Tipo(tag):
    if '.' in tag:
        return tag
    return ('android.view.' if tag in ('View', 'ViewStub', 'SurfaceView', 'TextureView') else 'android.widget.') + tag

def Classe(layout):
    return ''.join(parte.capitalize() for parte in layout.split('_')) + 'Binding'

BINDING = '''package com.bravovio.jogador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravovio.jogador.R;

public final class %(classe)s implements androidx.viewbinding.ViewBinding
{
   private final %(raiz)s Raiz;
%(campos)s
   private %(classe)s(View root)
   {
      Raiz = (%(raiz)s) root;
%(atribuicoes)s   }

   @Override
   public %(raiz)s getRoot()
   {
      return Raiz;
   }

   public static %(classe)s inflate(LayoutInflater inflater)
   {
      return inflate(inflater, null, false);
   }

   public static %(classe)s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
   {
      final View root = inflater.inflate(R.layout.%(layout)s, parent, false);
      if (attachToParent)
         parent.addView(root);
      return bind(root);
   }

   public static %(classe)s bind(View root)
   {
      return new %(classe)s(root);
   }
}
'''
pasta = GERADOS + '/com/bravovio/jogador/databinding'
os.makedirs(pasta, exist_ok=True)
for arquivo in sorted(glob.glob('src/main/res/layout/*.xml')):
    layout = os.path.basename(arquivo)[:-4]
    raiz = ET.parse(arquivo).getroot()
    campos, atribuicoes = '', ''
    for e in raiz.iter():
        id = e.get(ANDROID + 'id', '')
        if not id.startswith('@+id/'):
            continue
        nome = id[5:]
        if e.tag == 'include':
            tipo = Classe(e.get('layout')[8:])
            valor = '%s.bind(root.findViewById(R.id.%s))' % (tipo, nome)
        else:
            tipo = Tipo(e.tag)
            valor = '(%s) root.findViewById(R.id.%s)' % (tipo, nome)
        campos += '   public final %s %s;\n' % (tipo, nome)
        atribuicoes += '      %s = %s;\n' % (nome, valor)
    with open('%s/%s.java' % (pasta, Classe(layout)), 'w') as saida:
        saida.write(BINDING % dict(classe=Classe(layout), raiz=Tipo(raiz.tag), campos=campos, atribuicoes=atribuicoes, layout=layout))

os.makedirs(ALVO + '/test-classes/com/android/tools', exist_ok=True)
with open(ALVO + '/test-classes/com/android/tools/test_config.properties', 'w') as saida:
    saida.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.bravovio.jogador\n'
                % (os.path.abspath(ALVO + '/recursos.apk'), os.path.abspath('src/main/AndroidManifest.xml')))
